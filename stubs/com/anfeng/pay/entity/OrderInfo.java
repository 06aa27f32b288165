/* Stand-in for the AnFeng SDK's order (the SDK is a sign-in and billing service, not rebuilt here). */
package com.anfeng.pay.entity;

public class OrderInfo {
    public final String orderId;
    public final String amount;
    public final String subject;
    public final String body;

    public OrderInfo(String orderId, String amount, String subject, String body) {
        this.orderId = orderId;
        this.amount = amount;
        this.subject = subject;
        this.body = body;
    }
}
