/*
 * Keeps a shopping cart of products and quantities, keyed by product id in insertion order, with
 * an optional discount. addProduct enforces each product's minimum purchase and stock limit, and
 * removeProduct takes quantities back out. Each successful change, including clear, notifies the
 * registered listeners synchronously. Totals multiply each product's price in the given currency
 * by its quantity and become null when any price is missing.
 */
package com.evvobex.model;

import com.evvobex.common.Utils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Cart {

    /**
     * Quantity has no setter; Cart changes mQuantity directly, which the nested class allows.
     */
    public static class ProductInCart implements Serializable {

        private static final long serialVersionUID = 7436826240654855807L;

        private Product mProduct;
        private int mQuantity;

        public ProductInCart(Product product, int quantity) {
            mProduct = product;
            mQuantity = quantity;
        }

        public Product getProduct() {
            return mProduct;
        }

        public int getQuantity() {
            return mQuantity;
        }

    }

    public interface OnCartContentsChangedListener {

        void onChange(Cart cart);

    }

    /**
     * Insertion order makes index-based lookups follow the order in which products were first
     * added; adding more of a product already present keeps its position.
     */
    private LinkedHashMap<String, ProductInCart> mProductsInCart;
    private BigDecimal mDiscount;
    private List<OnCartContentsChangedListener> mListeners;

    public Cart() {
        mProductsInCart = new LinkedHashMap<String, ProductInCart>();
        mListeners = new ArrayList<OnCartContentsChangedListener>();
    }

    public boolean addProduct(Product product) {
        return addProduct(product, 1);
    }

    /**
     * Adds to the quantity of a product already in the cart, or creates its entry. Returns true
     * and notifies listeners on success; on failure it returns false and makes no change.
     */
    public boolean addProduct(Product product, int quantity) {
        boolean successful;

        String id = product.getProduct_id();
        // A product new to the cart comes in at no less than its minimum purchase.
        if (!mProductsInCart.containsKey(id)) {
            quantity = Math.max(quantity, product.getProd_minimum_purchase());
        }

        // validate we aren't adding too many items
        if (product.getProd_stock_enabled() && getQuantityOfProduct(id) + quantity > product.getProd_stock()) {
            successful = false;

        } else {
            if (mProductsInCart.containsKey(id)) {
                ProductInCart prodInCart = mProductsInCart.get(id);
                prodInCart.mQuantity += quantity;
            } else {
                mProductsInCart.put(id, new ProductInCart(product, quantity));
            }

            notifyListeners();

            successful = true;
        }

        return successful;
    }

    /**
     * Returns false for a non-positive quantity, an unknown id, or a request larger than the
     * quantity held. Otherwise it removes, notifies and returns true.
     */
    public boolean removeProduct(String productId, int quantity) {
        boolean successful = false;
        if (quantity <= 0) {
            // nothing to remove

        } else if (mProductsInCart.containsKey(productId)) {
            ProductInCart prodInCart = mProductsInCart.get(productId);
            if (prodInCart.mQuantity < quantity) {
                // can't remove more items than are in cart
            } else {

                // the item would not have been allowed into the cart unless it met minimum purchase
                // specs - therefore, at this point the cost is for the min purchase amount and not
                // for a true multiple of the item. we can allow the user to remove that quantity
                // entirely, but we should have one flat rate cost - the min purchase rate

                int quantityToRemove = quantity;
                // Example: with minimum 5 and exactly 5 held, removing 1 takes all 5 and drops the
                // entry; with 7 held, removing 1 leaves 6.
                if (prodInCart.mQuantity == prodInCart.getProduct().getProd_minimum_purchase()) {
                    quantityToRemove = prodInCart.getProduct().getProd_minimum_purchase();
                }

                prodInCart.mQuantity -= quantityToRemove;
                // The entry is removed at zero, so size, isEmpty and the index lookups never see a
                // product with no quantity.
                if (prodInCart.mQuantity == 0) {
                    mProductsInCart.remove(productId);
                }

                notifyListeners();
                successful = true;
            }
        }

        return successful;
    }

    public boolean removeProduct(String productId) {
        return removeProduct(productId, 1);
    }

    public boolean removeProduct(Product product) {
        return removeProduct(product.getProduct_id());
    }

    public boolean containsProduct(String productId) {
        return mProductsInCart.containsKey(productId);
    }

    public int getQuantityOfProduct(String productId) {
        int quantity = 0;
        if (mProductsInCart.containsKey(productId)) {
            ProductInCart prodInCart = mProductsInCart.get(productId);
            quantity = prodInCart.mQuantity;
        }
        return quantity;
    }

    public BigDecimal getTotalCostForProduct(String productId, Currency currency, Merchant merchant) {
        BigDecimal totalCost;
        if (!mProductsInCart.containsKey(productId)) {
            totalCost = null;

        } else {
            ProductInCart productInCart = mProductsInCart.get(productId);
            Product product = productInCart.getProduct();
            BigDecimal price = product.getPriceInCurrency(currency.getCode(), merchant.getSystemDefaultCurrency());
            // For example, a price of 2.50 with quantity 3 gives 7.50. No price in the currency
            // gives null, as in getTotalCost.
            totalCost = price == null ? null : price.multiply(new BigDecimal(productInCart.getQuantity()));
        }

        return totalCost;
    }

    /**
     * Only negatives are rejected; zero is accepted. The discount survives clear, which empties
     * only the products.
     */
    public void setDiscount(BigDecimal discount) {
        if (Utils.isLessThanZero(discount)) {
            throw new RuntimeException("Programming error: attempted to set a negative discount value to cart = " + discount);
        }

        mDiscount = discount;
    }

    /**
     * An unset discount reads as zero, so the totals can subtract it without a null check.
     */
    public BigDecimal getDiscount() {
        return mDiscount == null ? BigDecimal.ZERO : mDiscount;
    }

    public int size() {
        return mProductsInCart.size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public Product getProductAtIndex(int index) {
        return getProductInCartAtIndex(index).mProduct;
    }

    public String getProductIdAtIndex(int index) {
        return getProductAtIndex(index).getProduct_id();
    }

    public int sumProducts() {
        int sum = 0;
        for (ProductInCart prodInCart : mProductsInCart.values()) {
            sum += prodInCart.mQuantity;
        }
        return sum;
    }

    public void clear() {
        mProductsInCart.clear();
        notifyListeners();
    }

    /**
     * The index follows insertion order. Each call copies all values into an array, so looping
     * over every index costs quadratic time.
     */
    public ProductInCart getProductInCartAtIndex(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException();
        }
        return (ProductInCart) mProductsInCart.values().toArray()[index];
    }

    /**
     * Returns a new list, so changing the list does not change the cart, though the ProductInCart
     * objects themselves are shared.
     */
    public List<ProductInCart> getProductsInCart() {
        return new ArrayList<ProductInCart>(mProductsInCart.values());
    }

    /**
     * @param currency
     * @param merchant
     * @return BigDecimals or null if the product's pricelist does not contain the currency
     */
    public BigDecimal getTotalCost(Currency currency, Merchant merchant) {
        // An empty cart returns zero. The loop stops at the first product with no price and
        // returns null, discarding the partial sum.
        BigDecimal totalCost = BigDecimal.ZERO;
        for (ProductInCart productInCart : mProductsInCart.values()) {
            Product product = productInCart.getProduct();
            BigDecimal price = product.getPriceInCurrency(currency.getCode(), merchant.getSystemDefaultCurrency());

            if (price == null) {
                Utils.Log(this, "product doesn't have a value for currency: " + currency.getCode());
                totalCost = null;
                break;

            } else {
                BigDecimal productTotal = price.multiply(new BigDecimal(productInCart.getQuantity()));
                totalCost = totalCost.add(productTotal);
            }
        }

        return totalCost;
    }

    /**
     * @param currency
     * @param merchant
     * @return BigDecimals or null if the product's pricelist does not contain the currency
     */
    public BigDecimal getTotalCostIncludingDiscount(Currency currency, Merchant merchant) {
        BigDecimal totalCost = getTotalCost(currency, merchant);
        if (totalCost == null) {
            return null;
        }
        // For example, a total of 10.00 with a discount of 1.50 gives 8.50.
        return totalCost.subtract(getDiscount());
    }

    public void addListener(OnCartContentsChangedListener listener) {
        // Duplicates are found with contains, so equals decides. A duplicate is logged and
        // ignored, so each listener is notified once per change.
        if (mListeners.contains(listener)) {
            Utils.Log(this, "Warning: tried to add the same cart contents listener more than once! " + listener);
        } else {
            mListeners.add(listener);
        }
    }

    public boolean removeListener(OnCartContentsChangedListener listener) {
        return mListeners.remove(listener);
    }

    private void notifyListeners() {
        // Runs on the caller's thread after the change is applied, so listeners see the updated
        // cart.
        for (OnCartContentsChangedListener listener : mListeners) {
            listener.onChange(this);
        }
    }

}
