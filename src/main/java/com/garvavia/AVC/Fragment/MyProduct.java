package com.garvavia.AVC.Fragment;

import com.garvavia.AVC.Activity.MyProductActivity;

/**
 * MyProfile's tab of the signed-in user's products: UserProduct for the user "me", whose rows open
 * MyProductActivity, where products are edited and deleted.
 */
public class MyProduct extends UserProduct {

    @Override
    protected void getIntentData() {
        userId = "me";
    }

    @Override
    protected Class<?> rowActivity() {
        return MyProductActivity.class;
    }
}
