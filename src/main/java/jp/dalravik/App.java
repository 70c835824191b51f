/*
 * Takes all its application behavior from AppBase unchanged, adding no members.
 */
package jp.dalravik;

public class App extends AppBase {
}
