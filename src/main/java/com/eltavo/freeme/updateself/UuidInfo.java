/*
 * Holds identifier fields and serializes ver, type, msb, lsb and mcd as a JSON object string; code
 * and flags are never written out.
 */
package com.eltavo.freeme.updateself;

import org.json.JSONException;
import org.json.JSONObject;

public final class UuidInfo {
	
	/**
	 * code starts at 0 but resetCode sets it to 0x54, and mcd stays 0 until resetMcd is called.
	 */
	private byte ver = 0x01;
	private int code = 0x00;
	private byte type = 0x01;
	private short flags = 0x00;
	private long msb;
	private long lsb;
	private int mcd;
	
	public final void resetVersion(){
		ver = 0x01;
	}
	
	public final void resetCode(){
		code = 0x54;
	}
	
	public final void resetType(){
		type = 0x01;
	}
	
	public final void resetFlags(){
		flags = 0x00;
	}
	
	public final void setMsb(long msb){
		this.msb = msb;
	}
	
	public final void setLsb(long lsb){
		this.lsb = lsb;
	}
	
	public final void resetMcd(){
		this.mcd = 103001;
	}
	
	@Override
	public final String toString() {
		JSONObject obj = new JSONObject();
		String str = "";
		try{
			obj.put("ver", ver);
			obj.put("type", type);
			obj.put("msb", msb);
			obj.put("lsb", lsb);
			obj.put("mcd", mcd);
			str = obj.toString();
		} catch (JSONException e){
			e.printStackTrace();
		}
		return str;
	}
}
