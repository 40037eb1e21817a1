// Stand-in for the Tencent QQ login SDK (not served by any registry): a login error. The app reads
// none of its details.
package com.tencent.tauth;

public class UiError {
}
