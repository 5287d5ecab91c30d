/*
 * Serializable holder of one request's parameters, type, id and tag, plus public mutable retry and
 * response fields that the constructor leaves at their Java defaults.
 */
package io.emma.android.net;

import java.io.Serializable;
import java.util.Map;

/**
 * This class contains the data of a request.
 *
 */

public class EMMARequestDetails implements Serializable{
	
	private static final long	serialVersionUID	= 1L;
	
	public Map<String, String> parameters;
	public int responseType;
	public int tag;
	public boolean needToRepeat = false;
	public int numError;
	public int idws;
	public int errorType ;
	public String response;
	public long timestamp;
	
	public EMMARequestDetails(Map<String, String> parameters, int type, int idws, int tag) {
		super();
		// Stores the caller's map reference, so later changes to that map show here.
		this.parameters = parameters;
		this.idws = idws;
		this.responseType = type;
		this.tag = tag;
	}

	@Override
	public String toString() {
		return "Request (ID=" + this.idws + ") (TAG=" + this.tag +")";
	}	
}
