/*
 * Declares JNI methods whose bodies live in the native library loaded by the static block, and the
 * class holds no Java state of its own. Every method except GL_GetErrorMsg returns an int, and
 * GL_GetErrorMsg takes such an int as err along with a byte buffer and a length array for its
 * message. Java passes ints by value, so besides the return value the int[] parameters are the
 * only way native code can hand a count or length back to the caller. The library is loaded when
 * the class is initialized, so its symbols are bound before any native call runs.
 */
package com.ixsaDex;

public class NativeMethods {
	public native int GL_InitPaltAddrPort(byte[] freeaddrbuf,	byte[] freeportbuf, byte[] payaddrbuf, byte[] payportbuf, int dbmode);

	public native int GL_InitParams(byte[] stInitParamsBuf, int stInParamsBufLen);
	
	public native int GL_RandomTest();

	public native int GL_AlgTest(int slot);

	public native void GL_GetErrorMsg(int err, byte[] errMsg,
			int[] errMsgbufLen);

	public native int GL_ChangeSoftPIN(int i, byte[] strOldPIN,
			int strOldPINlen, byte[] strNewPIN, int strNewPINlen,
			int[] changePINCountbuf);

	public native int GL_ConvertData(int message, byte[] inputbuf,
			int inputbufLen, byte[] outputbuf);

	public native int GL_DownLoadCert(byte[] CertBASE64buf);

	public native int GL_GetCert(byte[] certbuf, int[] certbuflen, int Digest);

	public native int GL_NoHashSignData(byte[] toSigndatabuf,  int toSigndatabufLen,  byte[] signDataAndCertbuf, int[] signDataAndCertbufsLen, int KeyID,  int alg);

	public native int GL_SetSoftPIN(byte[] certpinbuf, int certpinbuflen);

	public native int GL_SignData(byte[] toSigndatabuf, int toSigndatabufLen, byte[] signDataAndCertbuf, int[] signDataAndCertbufsLen, int KeyID, int alg);

	public native int GL_SM2StandardDecrypt( int KeyID,  int i, byte[] Encryptdatabuf, int Encryptdatabuflen,  byte[] Indatabuf,  int inDateLen, int[] InDatabufsLen);

	public native int GL_SM2StandardEncrypt(int message, byte[] inDatabuf, int inDatabuflen, byte[] encryptDatabuf, int encryptDatabuflen, int[] encryptDatabufLen);

	public native int GL_SymDecrypt(byte[] outbuf, int outbufLen, byte[] certbuf, int certbufLen, byte[] inbuf, int[] inbufsLen);//数据对称解密函数

	public native int GL_SymEncrypt(byte[] inbuf, int inbufLen, byte[] pin, int pinLen, byte[] outbuf, int[] outbufsLen);//数据对称加密函数

	public native int GL_VerifyP7SignData(byte[] SignData, int SignDatabufLen);

	public native int GL_VerifySignData(byte[] toSigndatabuf, int toSigndatabufLen, byte[] signDatabuf, int signDataLen, byte[] pin, int pinbufLen);

	public native int GL_VerifySoftPIN(int i, byte[] certpinbuf, int certpinbuflen, int[] leftPINCountbuf);

	public native int GL_AuthorityCertInfo(int nClass, byte[] strcertid, int len, byte[] infobuf, int infoLen, byte[] invalidtime, int tableNum, int[] infoLenbuf);

	static {
		// If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError, which
		// shows up as a class initialization failure the first time NativeMethods is used.
		System.loadLibrary("SecSoft-lib");
	}
}
