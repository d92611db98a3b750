package example.customer;

import com.jaltenor.fabric.fabricdb.datachange.TableDataChange;

/**
 * The Customer LU's functions; DB_FUNCTION ones are callable in SQL on an instance, REGULAR ones
 * from commands (GETF Customer.customerId('C-0001') gets the instance of customer number C-0001),
 * checkQuantity is the trigger of order_items.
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

    /** Trigger of order_items: refuses a written line whose quantity is not above 0. */
    public static void checkQuantity(TableDataChange change) {
        Object quantity = change.newValues() == null ? null : change.newValues().get(change.columns().indexOf("quantity"));
        if (quantity instanceof Number n && n.doubleValue() <= 0) {
            throw new IllegalArgumentException("The quantity of an order line must be above 0: " + quantity);
        }
    }
}
