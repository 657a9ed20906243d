/*
 * JNA interface whose methods bind to native functions of the same name; each takes strings or
 * byte arrays and returns the native int result.
 */
package com.tellelio.chbank.gateway.libxycom;

import com.sun.jna.Library;

public interface Libxycom extends Library {
	public int SendHostMsg(String iphost, byte[] sendMsg, int sendMsgLen);

	public int sendfile(String iphost, String localpath, String desfile);

	public int getfile(String iphost, String localpath, String desfile);

	public int cryp(String hashid, byte[] key);

	public int despswd(byte[] pwd);
}
