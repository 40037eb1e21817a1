// Stand-in for the Mob SMSSDK (not served by any registry): the app subclasses it to get results.
package cn.smssdk;

public class EventHandler {
    public void afterEvent(int event, int result, Object data) {
    }
}
