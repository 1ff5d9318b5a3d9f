/*
 * A plain holder of strings, with one field for each piece of a stored payment and a setter for
 * each field. It does no checking or conversion, so every value is exactly what the reader put in,
 * and it is null until set. It is Serializable, so a whole record can go into an Intent extra or a
 * Bundle as one object.
 */
package com.jalneria.gp.model;

import java.io.Serializable;

/**
 * One row of the pay table, as PayListener reads it. Order ids and amounts stay encrypted.
 */
public class PurchaseInfo implements Serializable {
	/**
	 * Fixed at 1, so a serialized record still reads back after changes that keep the fields
	 * compatible. Change it only when the field layout breaks compatibility.
	 */
	private static final long serialVersionUID = 1L;
	private String uid;
	private String lnid;
	private String coOrderId;
	/**
	 * encode_coOrderId, encode_transactionId and currentTime have setters but no getters, so other
	 * code can store them in a record but never read them back from it.
	 */
	private String encode_coOrderId;
	private String mode;
	private String coin;
	private String product;
	/**
	 * Kept as a String like every other field. Nothing is parsed here, so a malformed value fails
	 * only where a caller converts it.
	 */
	private String amount;
	private String sku;
	private String client_id;
	private String serverId;
	private String payMent;
	private String payStatus;
	private String reason;
	private String transactionId;
	private String encode_transactionId;
	private String originalJson;
	private String signture;
	private String currentTime;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getLnid() {
		return lnid;
	}

	public void setLnid(String lnid) {
		this.lnid = lnid;
	}

	public String getCoOrderId() {
		return coOrderId;
	}

	public void setCoOrderId(String coOrderId) {
		this.coOrderId = coOrderId;
	}

	public void setEncode_coOrderId(String encode_coOrderId) {
		this.encode_coOrderId = encode_coOrderId;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getCoin() {
		return coin;
	}

	public void setCoin(String coin) {
		this.coin = coin;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getClient_id() {
		return client_id;
	}

	public void setClient_id(String client_id) {
		this.client_id = client_id;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getPayMent() {
		return payMent;
	}

	public void setPayMent(String payMent) {
		this.payMent = payMent;
	}

	public String getPayStatus() {
		return payStatus;
	}

	public void setPayStatus(String payStatus) {
		this.payStatus = payStatus;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public void setEncode_transactionId(String encode_transactionId) {
		this.encode_transactionId = encode_transactionId;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public void setOriginalJson(String originalJson) {
		this.originalJson = originalJson;
	}

	public String getSignture() {
		return signture;
	}

	public void setSignture(String signture) {
		this.signture = signture;
	}

	public void setCurrentTime(String currentTime) {
		this.currentTime = currentTime;
	}
}
