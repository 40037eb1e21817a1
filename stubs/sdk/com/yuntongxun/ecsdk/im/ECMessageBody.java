// Stand-in for the Yuntongxun IM SDK (not served by any registry): base of the message bodies.
package com.yuntongxun.ecsdk.im;

public abstract class ECMessageBody {
}
