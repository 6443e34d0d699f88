/*
 * Holds a shared in-memory cart as two lists matched by position: product JSON strings and
 * attribute arrays whose index 0 is compared as a key and index 1 holds a count as text. Callers
 * add the attribute array with setAttribute, then the product with setProduct, which folds a
 * repeat into the earlier entry. getInstance returns the one static instance the app shares.
 */
package com.garvavia.AVC.Fragment;

import com.garvavia.AVC.Activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class Public_Cart {
    private List<String> product;
    private List<String[]> attribute;
    private static Public_Cart instance = new Public_Cart();

    public Public_Cart(){
        product = new ArrayList<>();
        attribute = new ArrayList<>();
    }

    /**
     * setAttribute must run first, because the last attribute is read before the loop and on an
     * empty list get(-1) throws. On a match with the same product JSON and attribute key, the
     * earlier count goes up by one, so "2" becomes "3". The new array then replaces the earlier
     * one and the trailing copy is removed.
     */
    public void setProduct(String productJson){
        boolean flag = true;
        String[] last = getAttributes(attribute.size()-1);
        String compProduct;
        String[] compAttrib;
        for (int pos = 0; pos < product.size() && flag; pos++){
            compProduct = getProducts(pos);
            compAttrib = getAttributes(pos);
            if(compProduct.equals(productJson) && compAttrib[0].equals(last[0])){
                int dato = Integer.parseInt(compAttrib[1]);
                ++dato;
                last[1] = ""+dato;
                attribute.set(pos, last);
                attribute.remove(attribute.size()-1);
                flag = false;
            }
        }
        if(flag == true){
            product.add(productJson);
        }
    }

    ///only attributes with its productID from the last product added
    public void setAttribute(String[] array){
        attribute.add(array);
    }

    //Delete the products
    public void deleteElement(String productJson){
        product.remove(productJson);
        MainActivity.UpdateCartRedIcon();
    }

    public void deleteAttrib(String array){
        attribute.remove(array);
    }

    public void deleteAttrib(int element){
        attribute.remove(element);
    }

    public int getPosition(String productJson){
        return product.indexOf(productJson);
    }

    public String getProducts(int i){
        return product.get(i);
    }

    public String[] getAttributes(int i){
        return attribute.get(i);
    }

    public int getSize(){
        return product.size();
    }

    public static Public_Cart getInstance(){
        return instance;
    }
}
