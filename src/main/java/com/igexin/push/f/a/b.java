/*
 * Abstract response holder that keeps a name and raw bytes, exposes getters, and sets flag f from
 * a byte check.
 */
package com.igexin.push.f.a;

import com.igexin.b.a.d.a;

import java.io.InputStream;

/*
 * 描述：请求返回解析处理类
 */
public abstract class b extends a {
	String b;
	public boolean f;
	InputStream d;
	long e;
	byte[] c;

	public b(String name) {
		super();
		this.b = name;
	}

	public void a(Exception e) {

	}

	public void a(byte[] descryptData) {
		// The flag is cleared first, so null input or input under seven bytes leaves f false.
		f = false;
		if (descryptData != null && descryptData.length >= 7) {
			// "ok"
			if (descryptData[5] == 111 && descryptData[6] == 107) {
				f = true;
			}
		}
	}

	public void b(byte[] data) {
		this.c = data;
	}

	// getter
	public String c() {
		return b;
	}

	public byte[] d() {
		return c;
	}

	public InputStream e() {
		return d;
	}

	public long f() {
		return e;
	}
}
