// Stand-in for the Yuntongxun IM SDK (not served by any registry): a group notice, used by the app
// as a parameter type only.
package com.yuntongxun.ecsdk.im.group;

public class ECGroupNoticeMessage {
}
