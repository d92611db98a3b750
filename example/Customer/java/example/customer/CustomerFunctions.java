package example.customer;

/**
 * The Customer LU's functions; DB_FUNCTION ones are callable in SQL on an instance.
 */
public final class CustomerFunctions {

    private CustomerFunctions() {
    }

    /** The price of an order line: quantity times unit price. */
    public static Double lineTotal(Long quantity, Double price) {
        return quantity == null || price == null ? null : quantity * price;
    }
}
