/*
 * Holds the distribute settings that Gson reads from the manifest's plus node; null when that node
 * is absent.
 */
package com.prirovio.core.mobile.model;

import com.google.gson.annotations.SerializedName;

/**
 * The manifest's "plus" node.
 */
public class Plus {

	@SerializedName("distribute")
	private Distribute fDistribute;

	public Distribute getDistribute() {
		return fDistribute;
	}

	public void setDistribute(Distribute distribute) {
		fDistribute = distribute;
	}
}
