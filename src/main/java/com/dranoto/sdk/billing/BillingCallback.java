package com.dranoto.sdk.billing;

/**
 * Receives the result of a purchase, a purchase history query or a consume.
 *
 * @param <T> one of {@link PurchaseResult}, {@link QueryResult} and {@link ConsumeResult}
 */
public interface BillingCallback<T> {

    void onResult(T result);

    /**
     * Response 0 is success; any other value is an error code with its message.
     */
    abstract class Result {
        private final int response;
        private final String message;

        Result(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public boolean isSuccess() {
            return response == 0;
        }

        public boolean isFailed() {
            return !isSuccess();
        }

        public int getResponse() {
            return response;
        }

        public String getMessage() {
            return message;
        }
    }

    final class PurchaseResult extends Result {
        private String purchaseResult;

        /**
         * A successful purchase: the envelope built from the billing token and the receipt.
         */
        public PurchaseResult(String purchaseResult) {
            super(0, null);
            this.purchaseResult = purchaseResult;
        }

        public PurchaseResult(int errorCode, String errorMessage) {
            super(errorCode, errorMessage);
        }

        public String getPurchaseResult() {
            return purchaseResult;
        }
    }

    final class QueryResult extends Result {
        private String queryResult;

        /**
         * A successful query: the envelope of the owned purchases, or null when nothing is owned.
         */
        public QueryResult(String queryResult) {
            super(0, null);
            this.queryResult = queryResult;
        }

        public QueryResult(int errorCode, String errorMessage) {
            super(errorCode, errorMessage);
        }

        public String getQueryResult() {
            return queryResult;
        }
    }

    final class ConsumeResult extends Result {
        private int consumedCount;

        /**
         * A finished consume run with the number of purchases that were consumed.
         */
        public ConsumeResult(int consumedCount) {
            super(0, null);
            this.consumedCount = consumedCount;
        }

        public ConsumeResult(int errorCode, String errorMessage) {
            super(errorCode, errorMessage);
        }

        public int getConsumedCount() {
            return consumedCount;
        }
    }
}
