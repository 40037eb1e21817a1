package com.igexin.push.f.a;

import com.igexin.b.a.d.a_2;

import java.io.InputStream;

/*
 * 描述：请求返回解析处理类
 */
public abstract class b extends a_2 {
	String b;
	public boolean f_3;
	InputStream d;
	long e_65;
	byte[] c_3;

	public b(String name) {
		super();
		this.b = name;
	}

	public void a(Exception e) {

	}

	public void a(byte[] descryptData) {
		// Cleared first, so null or short data leaves it false; at least 7 bytes are needed before
		// reading indices 5 and 6.
		f_3 = false;
		if (descryptData != null && descryptData.length >= 7) {
			// "ok"
			if (descryptData[5] == 111 && descryptData[6] == 107) {
				f_3 = true;
			}
		}
	}

	public void b(byte[] data) {
		this.c_3 = data;
	}

	// getter
	public String c() {
		return b;
	}

	public byte[] d() {
		return c_3;
	}

	public InputStream e() {
		return d;
	}

	public long f() {
		return e_65;
	}
}
