// Stand-in for the Yuntongxun IM SDK (not served by any registry): a message notice, used by the
// app as a parameter type only.
package com.yuntongxun.ecsdk.im;

public class ECMessageNotify {
}
