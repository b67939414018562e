/*
 * Serializable purchase order for a course: order and trade numbers, buyer id and name, status,
 * the course bought, its price in two forms and a creation time. BigDecimal keeps the amounts
 * exact in decimal. Nothing here converts between purchasePrice and purchasePriceYuan, so the code
 * that fills the object must keep them in step.
 */
package com.cylefen.meiti.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class UserOrder implements Serializable {

    /**
     * 订单号
     */
    private String orderNo;

    /**
     * 交易订单号
     */
    private String orderTradeNo;
    /**
     * userId is a primitive long, so an unset id reads as 0.
     */
    private long userId;

    /**
     * orderStatus is a free String, and no set of allowed statuses is enforced here.
     */
    private String orderStatus; // 订单支付状态

    private String userName;

    /**
     * 购买课程主键
     */
    private long purchaseCourse;

    /**
     * 购买课程
     */
    private String purchaseCourseName;

    /**
     * 购买金额
     */
    private BigDecimal purchasePrice;

    /**
     * 金额以元为单位
     */
    private BigDecimal purchasePriceYuan;

    /**
     * createTime defaults to 0, and this class fixes no unit for it.
     */
    private long createTime;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getOrderTradeNo() {
        return orderTradeNo;
    }

    public void setOrderTradeNo(String orderTradeNo) {
        this.orderTradeNo = orderTradeNo;
    }

    public long getUserId() {
        return userId;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getPurchaseCourse() {
        return purchaseCourse;
    }

    public void setPurchaseCourse(long purchaseCourse) {
        this.purchaseCourse = purchaseCourse;
    }

    public String getPurchaseCourseName() {
        return purchaseCourseName;
    }

    public void setPurchaseCourseName(String purchaseCourseName) {
        this.purchaseCourseName = purchaseCourseName;
    }

    /**
     * Returns null until set. BigDecimal is immutable, so callers cannot change the stored amount
     * through the returned value.
     */
    public BigDecimal getPurchasePrice() {
        return purchasePrice;
    }

    public void setPurchasePrice(BigDecimal purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    /**
     * The yuan amount is stored separately from purchasePrice and is not derived from it, so each
     * setter must be called on its own.
     */
    public BigDecimal getPurchasePriceYuan() {
        return purchasePriceYuan;
    }

    public void setPurchasePriceYuan(BigDecimal purchasePriceYuan) {
        this.purchasePriceYuan = purchasePriceYuan;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
