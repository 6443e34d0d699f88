package com.garvavia.AVC.Fragment;

/**
 * MyProfile's tab of the signed-in user's reviews: UserReviews for the user "me", without the form.
 */
public class MyReviews extends UserReviews {

    @Override
    protected String getUserId() {
        return "me";
    }
}
