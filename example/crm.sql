-- The example's source database (SQLite): customers, their orders and the items of each order.
-- The build runs it into 001_fabric/target/example/crm.db.
CREATE TABLE customer (customer_id INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT, email TEXT);
CREATE TABLE orders (order_id INTEGER PRIMARY KEY, customer_id INTEGER NOT NULL, order_date TEXT, status TEXT);
CREATE TABLE order_items (order_id INTEGER NOT NULL, line_no INTEGER NOT NULL, product TEXT, quantity INTEGER, price REAL,
    PRIMARY KEY (order_id, line_no));
INSERT INTO customer VALUES (1, 'Ada', 'Lovelace', 'ada@example.com');
INSERT INTO customer VALUES (2, 'Alan', 'Turing', 'alan@example.com');
INSERT INTO orders VALUES (10, 1, '2024-01-05', 'SHIPPED');
INSERT INTO orders VALUES (11, 1, '2024-02-11', 'OPEN');
INSERT INTO orders VALUES (20, 2, '2024-03-01', 'OPEN');
INSERT INTO order_items VALUES (10, 1, 'Notebook', 2, 3.5);
INSERT INTO order_items VALUES (10, 2, 'Pen', 10, 0.8);
INSERT INTO order_items VALUES (11, 1, 'Ink', 1, 12.0);
INSERT INTO order_items VALUES (20, 1, 'Slide rule', 1, 25.0);
-- A reference list for the example's reference LU (k2_ref): the countries, synced into common.country.
CREATE TABLE country (country_code TEXT PRIMARY KEY, country_name TEXT);
INSERT INTO country VALUES ('GB', 'United Kingdom');
INSERT INTO country VALUES ('FR', 'France');
INSERT INTO country VALUES ('US', 'United States');
