/*
 * Binds a second native library. JNI resolves methods by class name, so the same-named
 * GL_InitParams, GL_GetErrorMsg and GL_InitPaltAddrPort here bind to that library's symbols, not
 * to those of NativeMethods.
 */
package com.ixsaDex;

public class NativeMethods1 {
	public native int GL_ApplyCert(byte[] applycertbuf, int applycertbufLen, byte[] node, int[] nodelen);

	public native int GL_ApplyCert_New(byte[] applycertbuf, int applycertbufLen, byte[] node, int[] nodelen);

	public native int GL_InitParams(byte[] stInitParamsBuf, int stInitParamsBufLen);

	public native void GL_GetErrorMsg(int err, byte[] errMsg, int[] errMsgbufLen);

	public native int GL_InitPaltAddrPort(byte[] freeaddrbuf, byte[] freeportbuf, byte[] payaddrbuf, byte[] payportbuf, int dbmode);
	static {
		System.loadLibrary("SecApply-lib");
	}
}
