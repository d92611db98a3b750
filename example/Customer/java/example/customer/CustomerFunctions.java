package example.customer;

/**
 * The Customer LU's functions; DB_FUNCTION ones are callable in SQL on an instance, REGULAR ones
 * from commands (GETF Customer.customerId('C-0001') gets the instance of customer number C-0001).
 */
public final class CustomerFunctions {

    private CustomerFunctions() {
    }

    /** The price of an order line: quantity times unit price. */
    public static Double lineTotal(Long quantity, Double price) {
        return quantity == null || price == null ? null : quantity * price;
    }

    /** The instance id (customer_id) of a customer number: "C-" and the id, zero-padded ("C-0001" is 1). */
    public static String customerId(String customerNo) {
        if (customerNo == null || !customerNo.trim().toUpperCase().matches("C-\\d+")) {
            throw new IllegalArgumentException("Not a customer number (C-<digits>): " + customerNo);
        }
        return String.valueOf(Long.parseLong(customerNo.trim().substring(2)));
    }
}
