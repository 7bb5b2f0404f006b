package com.quavivex.lectekfm.apistub;

/**
 * The paid state that only a test may make: the stand-in itself answers unpaid to everything, so
 * these reach its in-memory users and orders from the tests' side.
 */
public final class PaidByTest {
    private PaidByTest() {
    }

    /** Sets a user's 乐豆 balance. */
    public static void setBalance(ApiServer server, String userId, int beans) {
        synchronized (server) {
            server.users.get(userId).balance = beans;
        }
    }

    /** Marks a VIP order paid and adds the plan's term to the user's VIP end. */
    public static void payOrder(ApiServer server, String orderId) {
        synchronized (server) {
            ApiServer.Order o = server.orders.get(orderId);
            if (o.paid) return;
            o.paid = true;
            ApiServer.User u = server.users.get(o.userId);
            u.vipEnd = Math.max(u.vipEnd, System.currentTimeMillis()) + o.plan.days * 24L * 3600 * 1000;
        }
    }
}
