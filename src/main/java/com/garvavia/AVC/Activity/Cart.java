/*
 * Builds the shopping-cart screen. On view creation it reads the saved login email and system
 * JSON, then shows either the buy panel or a message panel. When buying is allowed, it inflates
 * one row per Public_Cart entry. Each row's increase, decrease and delete buttons update that
 * entry's attribute array, the row's price text and the shared running total. The buy button packs
 * every row's stored attribute and quantity into an Intent and opens OrderCart.
 */
package com.garvavia.AVC.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.garvavia.AVC.Fragment.Public_Cart;
import com.garvavia.AVC.R;
import com.garvavia.AVC.Utils.SharedPref;

import org.json.JSONObject;

public class Cart extends Fragment {

    private ScrollView scrollCart;
    private LinearLayout scrollCartProduct;
    /**
     * Set to true only when an email is saved and the cart is non-empty; getData builds rows only
     * while it is true.
     */
    boolean CanBuy = false;
    private LinearLayout lycomprar, logging;
    private TextView txtCartTotal, txtIniciaSesion;
    private Button btnComprar;
    /**
     * jsonSystem is parsed from the saved system JSON and is read again by the delete and buy
     * handlers; jsonData holds the product of the row currently being built.
     */
    private JSONObject jsonData, jsonSystem;
    private String system, currency = "";
    /**
     * Running sum of unit price times quantity over all rows; the row buttons adjust it in place,
     * and it is sent as the order total.
     */
    private double total = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_cart, container, false);
        btnComprar = (Button) view.findViewById(R.id.cartBtnComprar);
        scrollCart = (ScrollView) view.findViewById(R.id.ScrollCart);
        scrollCartProduct = (LinearLayout) view.findViewById(R.id.scrollCartProduct);
        txtIniciaSesion = (TextView) view.findViewById(R.id.textLoging);
        lycomprar = (LinearLayout) view.findViewById(R.id.lyComprar);
        logging = (LinearLayout) view.findViewById(R.id.lyLogging);
        txtCartTotal = (TextView) view.findViewById(R.id.cartTotal);

        // Saved system settings as a JSON string, parsed in getData for the currency symbol and
        // default currency.
        system = SharedPref.getKey(getActivity(), "JSON_SYSTEM");
        getComponents(view);

        return view;
    }

    /**
     * Clears scrollCart, the ScrollView that wraps the product list, rather than the list layout
     * itself.
     */
    public void removeProducts(View view ){
        scrollCart.removeAllViews();
    }

    private void getComponents(View view){

            // An empty saved email counts as logged out. An empty cart reuses the same panel,
            // replacing its text with a no-products message.
            if (SharedPref.getKey(getActivity(), "EMAIL").equals("")) {
                lycomprar.setVisibility(View.GONE);
                logging.setVisibility(View.VISIBLE);
            } else if (Public_Cart.getInstance().getSize() < 1) {
                lycomprar.setVisibility(View.GONE);
                logging.setVisibility(View.VISIBLE);
                txtIniciaSesion.setText("No hay productos en tu carrito");
            } else {
                lycomprar.setVisibility(View.VISIBLE);
                logging.setVisibility(View.GONE);
                CanBuy = true;
            }
            // Called from every branch, because getData does nothing unless CanBuy was set.
            getData(view);
    }

    @SuppressLint("InlinedApi")
    private void getData(final View view) {

            if (CanBuy) {
                // Reset so that a rebuild sums from zero instead of adding onto an earlier total.
                total = 0;
                // Index i selects both this row's product JSON and its attribute pair from
                // Public_Cart.
                for (int i = 0; i < Public_Cart.getInstance().getSize(); i++) {
                    final String data = Public_Cart.getInstance().getProducts(i);
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    // Inflated without a parent and attached at the end of the iteration, so the
                    // row's child index in the list equals i.
                    LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.cart_product, null, false);
                    ImageView cartImageProduct = (ImageView) linearLayout.findViewById((R.id.cartImageProduct));
                    TextView cartProductName = (TextView) linearLayout.findViewById(R.id.cartProductName);
                    final TextView cartProductPrice = (TextView) linearLayout.findViewById(R.id.cartProductPrice);
                    final Button cartAddProduct = (Button) linearLayout.findViewById(R.id.btnCartIncrease);
                    Button cartDecreaseProduct = (Button) linearLayout.findViewById(R.id.btnCartDecrease);
                    Button cartBtnEliminar = (Button) linearLayout.findViewById(R.id.cartBtnEliminar);
                    LinearLayout layout = (LinearLayout) linearLayout.findViewById(R.id.cartId);
                    final TextView cartQuantityProducts = (TextView) linearLayout.findViewById(R.id.tvCartQuantity);
                    final TextView txtcartProductColor = (TextView) linearLayout.findViewById(R.id.cartProductColor);
                    try {
                        jsonSystem = new JSONObject(system);
                        // optString gives an empty string when currencySymbol is absent, so prices
                        // are then shown without a symbol.
                        currency = jsonSystem.optString("currencySymbol");
                        jsonData = new JSONObject(data);
                        // Keep this row's product; jsonData is overwritten by later rows
                        final JSONObject product = jsonData;
                        // Shows the total before this row's price is added; the setText near the
                        // end of the block overwrites it.
                        txtCartTotal.setText("Total = " + getString(R.string.total_) + currency + total);
                        // atrib[0] is shown as the product color, and atrib[1] holds the quantity
                        // as text, which the click handlers overwrite.
                        String[] atrib = Public_Cart.getInstance().getAttributes(i);
                        // A non-numeric quantity throws here and is caught below, so the row is
                        // still added but without its name, image or prices.
                        int quantity = Integer.parseInt(atrib[1]);
                        final double price;
                        // Discounted products use discountPrice instead of price. For example, a
                        // discountPrice of 8.5 at quantity 3 adds 25.5 to the total.
                        if (jsonData.optBoolean("discount")) {
                            price = jsonData.optDouble("discountPrice");
                            total = total + jsonData.optDouble("discountPrice") * quantity;
                        } else {
                            price = jsonData.optDouble("price");
                            total = total + jsonData.optDouble("price") * quantity;
                        }

                        cartAddProduct.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int StockQuantity = product.optInt("stockQuantity");
                                int QuantityToBuy = Integer.parseInt(cartQuantityProducts.getText().toString());
                                // Increase is allowed only while the shown count is below
                                // stockQuantity, or always for a stockQuantity of -1 (no limit).
                                // A missing stockQuantity reads as 0, so it always shows the
                                // out-of-stock toast.
                                if (StockQuantity == -1 || StockQuantity > QuantityToBuy) {
                                    // The total grows by one unit price instead of being
                                    // recomputed. For example, with a price of 10, going from 2 to
                                    // 3 adds 10.
                                    QuantityToBuy++;
                                    atrib[1] = QuantityToBuy + "";
                                    cartQuantityProducts.setText(QuantityToBuy +"");
                                    cartProductPrice.setText(currency + price * QuantityToBuy);
                                    total = total + price;
                                    txtCartTotal.setText(getString(R.string.total_) + currency + total);
                                } else {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.sin_stock), Toast.LENGTH_SHORT).show();
                                }

                            }
                        });

                        cartDecreaseProduct.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int QuantityToBuy = Integer.parseInt(cartQuantityProducts.getText().toString());
                                // The quantity never drops below 1; removing the item entirely is
                                // left to the delete button.
                                if (QuantityToBuy > 1) {
                                    QuantityToBuy--;
                                    atrib[1] = QuantityToBuy + "";
                                    cartQuantityProducts.setText(QuantityToBuy +"");
                                    cartProductPrice.setText(currency + price * QuantityToBuy);
                                    total = total - price;
                                    txtCartTotal.setText(getString(R.string.total_) + currency + total);
                                }
                            }
                        });

                        cartBtnEliminar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The shown count is used so that the full line value leaves the
                                // total. For example, a price of 4 at quantity 3 takes 12 off.
                                int QuantityToBuy = Integer.parseInt(cartQuantityProducts.getText().toString());
                                // The tapped row's own index, which matches its cart index, since
                                // rows are added in cart order.
                                int pos = scrollCartProduct.indexOfChild(linearLayout);
                                total = total - (price * QuantityToBuy);
                                // Removes the row view, then the product by its JSON string, then
                                // the attribute pair by the row's position.
                                scrollCartProduct.removeViewAt(pos);
                                Public_Cart.getInstance().deleteElement(data);
                                Public_Cart.getInstance().deleteAttrib(pos);
                                currency = jsonSystem.optString("currencySymbol");
                                txtCartTotal.setText(getString(R.string.total_) + currency + total);
                            }
                        });
                        // The listener is reassigned on each row, so the one set by the last row
                        // is kept. It reads the total and the layout at click time, so it covers
                        // every row.
                        btnComprar.setOnClickListener(new View.OnClickListener() {
                            // A single Intent is reused across clicks, so extras from earlier taps
                            // stay unless the same keys are written again.
                            Intent pedido = new Intent();
                            @Override
                            public void onClick(View v) {
                                // A total of zero, for example after every row is deleted, shows
                                // the empty-cart toast instead of opening OrderCart.
                                if(total > 0) {
                                    int rowCount = scrollCartProduct.getChildCount();
                                    // Extras are keyed by child index as "elemento N" (quantity)
                                    // and "attributeN". The quantity comes from the stored
                                    // attributes, which +/- keep equal to the row's count.
                                    for (int f = 0; f < rowCount; f++) {
                                        View views = scrollCartProduct.getChildAt(f);
                                        TextView view = (TextView) views.findViewById(R.id.tvCartQuantity);
                                        String [] Sattribute = Public_Cart.getInstance().getAttributes(f);
                                        pedido.putExtra("elemento " + f, Sattribute[1]);
                                        pedido.putExtra("attribute"+f, Sattribute[0]);

                                    }
                                    // Sends defaultCurrency, not the on-screen currencySymbol, and
                                    // sends the total as a double extra.
                                    pedido.putExtra("currency", jsonSystem.optString("defaultCurrency"));
                                    pedido.putExtra("total", total);
                                    pedido.setClass(getContext(), OrderCart.class);
                                    startActivity(pedido);
                                }else{
                                    Toast.makeText(getActivity(), getResources().getString(R.string.sin_carrito), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        cartProductName.setText(jsonData.optString("name"));
                        // optString returns an empty string for a missing key, so both a missing
                        // and an empty mainImageUrl show the placeholder image.
                        if (!jsonData.optString("mainImageUrl").equals("") && !jsonData.optString("mainImageUrl").equals(null)) {
                            Glide.with(getContext()).load(jsonData.optString("mainImageUrl")).into(cartImageProduct);
                        } else {
                            cartImageProduct.setImageResource(R.drawable.ic_no_image);
                        }
                        cartQuantityProducts.setText(quantity+"");
                        // The line price is the quantity text times the unit price. For example, 2
                        // × 7.5 shows the symbol followed by 15.0.
                        cartProductPrice.setText(currency + (Double.parseDouble(atrib[1]) * price));
                        // The total after this row has been added; the last row's pass leaves the
                        // full cart total.
                        txtCartTotal.setText(getString(R.string.total_) + currency + total);
                        txtcartProductColor.setText(atrib[0]);
                    }catch (Exception e ){

                    }
                    // Added even when parsing failed, so child indexes stay aligned with cart
                    // indexes.
                    scrollCartProduct.addView(linearLayout);

                }

            }
    }
}
