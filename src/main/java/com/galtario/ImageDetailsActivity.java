/*
 * Shows one image from a locally stored gallery list with its uploader and average rating, and
 * lets a viewer rate it from 1 to 5 and move to neighbouring images with horizontal flings.
 * onCreate reads the starting index, may lay a tutorial overlay that PreviewWait removes after
 * five seconds, and then calls initview, which binds the views and calls populatingValues to fill
 * the screen and decide whether the rating controls are usable. Submitting sends the rating
 * through RatingTask. With no stored user, submitting opens login, register or forgot-password
 * dialogs whose AsyncTasks call JsonTaskManager in the background. The fields presentPosition,
 * ratingVal, user and imageInfo are shared by the gesture handler, the dialogs and the tasks, and
 * a "time_out" value in a task result is reported as a lost connection.
 */
package com.galtario;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galtario.dto.ImageInfo;
import com.galtario.dto.Rating;
import com.galtario.dto.User;
import com.galtario.imageLoader.ImageLoader;
import com.galtario.services.JsonTaskManager;
import com.galtario.util.Util;
import com.reporo.android.ads.AdView;

import java.util.ArrayList;

public class ImageDetailsActivity extends Activity {

    /**
     * Index into imageInfoList of the image on screen. It starts from the "position" intent extra
     * and changes by exactly one per accepted fling, and the bounds checks in onFling keep it
     * within 0 to size - 1.
     */
    private int presentPosition;
    /**
     * Gallery list read from Util.fetchGallery. It keeps its earlier value when that call returns
     * null, and populatingValues needs it non-null and large enough for presentPosition.
     */
    private ArrayList<ImageInfo> imageInfoList;
    private TextView tv_uploadedTag, tv_uploader, tv_rating, tv_rateTag;
    private ImageView iv_image, iv_penis;
    private Typeface custom_font;
    private RatingBar rtngBar_imageRating;
    private Button btn_submit;
    /**
     * Rating currently shown, with 0 meaning none chosen. It is written by the rating bar
     * listener, by the stored-rating lookup in populatingValues and by the server reply, and
     * onSubmitClicked sends it only when it is at least 1. It persists across flings until
     * populatingValues overwrites it.
     */
    private int ratingVal = 0;
    /**
     * Current user. It is loaded from Util.fetchUserDetails in populatingValues, and LoginTask and
     * RegistrationTask overwrite it with their result, which may be null or carry "time_out" as
     * its id.
     */
    private User user;
    private RelativeLayout rl_bottomPanel;
    private ImageInfo imageInfo;
    private ImageLoader imageLoader;
    /**
     * Tutorial view added over the content in onCreate and removed by PreviewWait. It stays null
     * when the tutorial is not shown.
     */
    private View hintOverlay;
    private LayoutInflater inflater = null;

    private GestureDetector gestureDetector;
    /**
     * The swipe thresholds are in pixels, and in pixels per second for velocity. A fling counts
     * when it travels more than 120 px horizontally, drifts no more than 250 px vertically and
     * moves faster than 100 px/s horizontally.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;
    /**
     * Each accepted fling sets the flipper's in and out animations and then calls showNext or
     * showPrevious. The four slide animations are loaded once in initview.
     */
    private ViewFlipper viewFlipper;
    private Animation slideLeftIn;
    private Animation slideLeftOut;
    private Animation slideRightIn;
    private Animation slideRightOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_details_layout);

        // The cast unboxes the "position" extra, so the starting intent must carry an Integer
        // under that key, or onCreate throws before anything is shown.
        presentPosition = (Integer) getIntent().getExtras().get(
                "position");
        // When the stored tutorial flag is set, the hint layout is stacked over the whole screen.
        // PreviewWait then waits, removes the overlay and clears the flag.
        if (Util.fetchTutorial(this)) {
            inflater = LayoutInflater.from(getBaseContext());
            hintOverlay = inflater.inflate(R.layout.hint_overlay, null);

            RelativeLayout.LayoutParams layoutParamsControl = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // addContentView places the overlay above the layout already set by setContentView,
            // filling it in both directions. PreviewWait later relies on its parent being a
            // FrameLayout.
            this.addContentView(hintOverlay, layoutParamsControl);

            PreviewWait mPreviewWait = new PreviewWait();
            mPreviewWait.execute();
        }

        // An ad is requested only when Util.fetchInApp returns false.
        if (!Util.fetchInApp(ImageDetailsActivity.this)) {
            AdView ad = (AdView) findViewById(R.id.ad);
            ad.fetchNewAd();
        }

        viewFlipper = (ViewFlipper) this.findViewById(R.id.flipper);
        // Add gestureDetector
        initview();
    }

    private void initview() {
        // Util.fetchGallery is called twice, once to test and once to assign. When it returns
        // null, imageInfoList keeps whatever it held, which matters when initview runs again after
        // login or registration.
        if (Util.fetchGallery(this) != null) {
            imageInfoList = Util.fetchGallery(this);
        }
        tv_uploadedTag = (TextView) findViewById(R.id.tv_uploadedTag);
        tv_uploader = (TextView) findViewById(R.id.tv_uploader);
        tv_rating = (TextView) findViewById(R.id.tv_rating);
        tv_rateTag = (TextView) findViewById(R.id.tv_rateTag);

        iv_image = (ImageView) findViewById(R.id.iv_image);
        iv_penis = (ImageView) findViewById(R.id.iv_penis);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        rl_bottomPanel = (RelativeLayout) findViewById(R.id.rl_bottomPanel);

        rtngBar_imageRating = (RatingBar) findViewById(R.id.rtngBar_imageRating);

        // The font is loaded once here and reused by the dialog builders through custom_font, so
        // initview must run before any dialog is opened.
        custom_font = Typeface.createFromAsset(getAssets(),
                "fonts/corbel.ttf");
        // Font assigning
        tv_uploadedTag.setTypeface(custom_font);
        tv_uploader.setTypeface(custom_font);
        tv_rating.setTypeface(custom_font);

        tv_rateTag.setTypeface(custom_font);

        // The listener ignores fromUser, so programmatic setRating calls in populatingValues and
        // settingRatingServiceValues also update ratingVal and the icon. The cast truncates, so
        // 3.5 becomes 3.
        rtngBar_imageRating
                .setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

                    @Override
                    public void onRatingChanged(RatingBar ratingBar,
                                                float rating, boolean fromUser) {
                        ratingVal = (int) rating;

                        userSelfRating(ratingVal);
                    }
                });

        slideLeftIn = AnimationUtils.loadAnimation(this,
                R.anim.slide_left_in);
        slideLeftOut = AnimationUtils.loadAnimation(this,
                R.anim.slide_left_out);
        slideRightIn = AnimationUtils.loadAnimation(this,
                R.anim.slide_right_in);
        slideRightOut = AnimationUtils.loadAnimation(this,
                R.anim.slide_right_out);

        // Fed by onTouchEvent. MyGestureDetector reads and changes presentPosition on the
        // activity.
        gestureDetector = new GestureDetector(new MyGestureDetector());

        // Uses the current presentPosition, so a rerun after login or registration redraws the
        // same image rather than the starting one.
        populatingValues(presentPosition);
    }

    /**
     * Fills the screen for index pos and sets the rating controls, with three outcomes. On the
     * viewer's own upload, the bottom panel and icon are hidden. On another uploader's image
     * already rated by this user, the stored rating is shown and locked. Otherwise, including when
     * no user is stored, ratingVal is reset to 0 and the controls are enabled.
     */
    private void populatingValues(int pos) {
        imageInfo = imageInfoList.get(pos);
        tv_uploader.setText(imageInfo.getImageUploaderNickName());
        tv_rating.setText(imageInfo.getImageAvgRating());
        String url = imageInfo.getImageLargeUrl();

        // Only a non-blank URL starts a load. With a null or blank URL, iv_image is left showing
        // its previous bitmap, such as the image shown before a fling.
        if (url != null && url.trim().length() > 0) {
            // A new ImageLoader is created on every call, including every fling.
            imageLoader = new ImageLoader(this);
            imageLoader.DisplayHDImage(url, iv_image);
        }

        // Checking user is already rated or not rated for the particular image

        if (Util.fetchUserDetails(this) != null) {
            user = Util.fetchUserDetails(this);
            boolean isCurrentUserUpload = false;
            // Ids are compared ignoring case, and getUserId must be non-null here.
            if (user.getUserId().equalsIgnoreCase(
                    imageInfo.getImageUploaderId())) {
                isCurrentUserUpload = true;
            }

            if (isCurrentUserUpload) {
                rl_bottomPanel.setVisibility(View.INVISIBLE);
                iv_penis.setVisibility(View.INVISIBLE);
            } else {
                rl_bottomPanel.setVisibility(View.VISIBLE);
                iv_penis.setVisibility(View.VISIBLE);
                boolean isRated = false;
                ArrayList<Rating> imageRatingList = imageInfo.getImageRatingList();

                // The whole list is scanned. If several entries match the user, the last one's
                // rating wins, and each rating string must parse as an int. For example, entries
                // with ratings "2" and "4" for the same member leave ratingVal at 4.
                for (int i = 0; i < imageRatingList.size(); i++) {
                    Rating rating = imageRatingList.get(i);
                    if (rating.getMember_id().equalsIgnoreCase(user.getUserId())) {
                        isRated = true;
                        ratingVal = Integer.parseInt(rating.getRating());
                    }
                }

                if (isRated) {
                    // Disabling the bar and the submit button keeps a second rating from being
                    // sent for this image.
                    userSelfRating(ratingVal);
                    rtngBar_imageRating.setRating(ratingVal);
                    rtngBar_imageRating.setEnabled(false);
                    btn_submit.setEnabled(false);
                    btn_submit.setClickable(false);

                } else {
                    // The reset is needed because ratingVal still holds the value from the
                    // previously shown image after a fling.
                    ratingVal = 0;
                    userSelfRating(ratingVal);
                    rtngBar_imageRating.setRating(ratingVal);
                    rtngBar_imageRating.setEnabled(true);
                    btn_submit.setEnabled(true);
                    btn_submit.setClickable(true);
                }
            }

        } else {
            // With no stored user, the controls stay enabled so that tapping submit reaches
            // onSubmitClicked, which opens the login dialog.
            ratingVal = 0;
            userSelfRating(ratingVal);
            rtngBar_imageRating.setRating(ratingVal);
            rtngBar_imageRating.setEnabled(true);
            btn_submit.setEnabled(true);
            btn_submit.setClickable(true);

        }
    }

    /**
     * Activity.onTouchEvent receives only touches that no child view consumed, and all of them go
     * to the gesture detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Turns horizontal flings into moves of one position forward or back, and rejects mostly
     * vertical flings.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Any exception inside, including one thrown by populatingValues, is caught and
            // ignored, so the fling simply has no effect.
            try {
                Log.v("position:", presentPosition + "");
                Log.v("imageInfoList.size():", imageInfoList.size() + "");

                // For example, a fling from y = 100 to y = 400 drifts 300 px, which is more than
                // 250, so it is rejected before any horizontal test. A fling from x = 500 to x =
                // 300 at 400 px/s moves 200 px leftward and goes to the next image.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    // There is no wraparound. With 5 images and position 4, a leftward fling does
                    // nothing. populatingValues runs before showNext, so the new data is in place
                    // when the flip animates.
                    if (presentPosition < (imageInfoList.size() - 1)) {
                        viewFlipper.setInAnimation(slideLeftIn);
                        viewFlipper.setOutAnimation(slideLeftOut);
                        presentPosition = presentPosition + 1;
                        populatingValues(presentPosition);
                        viewFlipper.showNext();
                    }
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    // At position 0 a rightward fling does nothing. Otherwise the flow mirrors the
                    // forward case, with the right-slide animations and showPrevious.
                    if (presentPosition > 0) {
                        viewFlipper.setInAnimation(slideRightIn);
                        viewFlipper.setOutAnimation(slideRightOut);
                        presentPosition = presentPosition - 1;
                        populatingValues(presentPosition);
                        viewFlipper.showPrevious();
                    }
                }
            } catch (Exception e) {
                // nothing
            }
            // The method returns false even after moving, so the gesture is never reported as
            // consumed.
            return false;
        }

    }

    /**
     * Maps ratings 1 to 5 to the drawables penis_1 to penis_5 and makes the icon visible. A rating
     * of 0, or any value outside 1 to 5, hides the icon.
     */
    private void userSelfRating(int userRating) {
        switch (userRating) {
            case 0:
                iv_penis.setVisibility(View.INVISIBLE);
                break;
            case 1:
                iv_penis.setVisibility(View.VISIBLE);
                iv_penis.setImageResource(R.drawable.penis_1);
                break;
            case 2:
                iv_penis.setVisibility(View.VISIBLE);
                iv_penis.setImageResource(R.drawable.penis_2);
                break;
            case 3:
                iv_penis.setVisibility(View.VISIBLE);
                iv_penis.setImageResource(R.drawable.penis_3);
                break;
            case 4:
                iv_penis.setVisibility(View.VISIBLE);
                iv_penis.setImageResource(R.drawable.penis_4);
                break;
            case 5:
                iv_penis.setVisibility(View.VISIBLE);
                iv_penis.setImageResource(R.drawable.penis_5);
                break;

            default:
                iv_penis.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Checks the stored user details rather than the user field. With a user and a rating of at
     * least 1, it starts RatingTask with the image id, user id and rating as strings, in the order
     * RatingTask reads them. A rating of 0 gets a prompt instead.
     */
    public void onSubmitClicked(View mView) {
        if (Util.fetchUserDetails(this) != null) {
            if (ratingVal >= 1) {
                new RatingTask().execute(imageInfo.getImageId(), user.getUserId(),
                        ratingVal + "");
            } else {
                Util.showMessageWithOk(this,
                        "Please provide a rating to the image!");
            }
        } else {
            loginDialogView();
        }

    }

    /**
     * Applies a server reply. It shows the reply's message and takes the rating from the reply
     * rather than from the bar, then locks the controls. It appends a local Rating for this user
     * and saves the whole gallery, so populatingValues finds the rating and treats the image as
     * rated on later visits.
     */
    private void settingRatingServiceValues(Rating rating) {
        Util.showMessageWithOk(this, rating.getMsg());
        ratingVal = Integer.parseInt(rating.getRating());
        userSelfRating(ratingVal);
        rtngBar_imageRating.setRating(ratingVal);
        rtngBar_imageRating.setEnabled(false);
        btn_submit.setEnabled(false);
        btn_submit.setClickable(false);

        Rating tempRating = new Rating();
        tempRating.setMember_id(user.getUserId());
        tempRating.setRating(ratingVal + "");
        // imageInfo is the element fetched from imageInfoList, so adding here changes the list
        // that is saved on the next line.
        imageInfo.getImageRatingList().add(tempRating);

        Util.saveGallery(this, imageInfoList);
    }

    /**
     * Builds an untitled dialog with a transparent window background, so only the inflated
     * layout's own drawing shows. Login requires a non-empty valid email and a password of at
     * least 3 characters before it closes the dialog and starts LoginTask. Register swaps to the
     * registration dialog, and the forgot tag opens the reset dialog.
     */
    private void loginDialogView() {
        final Dialog customDialog = new Dialog(this);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.login_user_dialog, null);
        final EditText et_email = (EditText) view.findViewById(R.id.et_email);
        final EditText et_password = (EditText) view
                .findViewById(R.id.et_password);

        Button btn_login = (Button) view.findViewById(R.id.btn_login);
        Button btn_register = (Button) view.findViewById(R.id.btn_register);
        TextView tv_dialogHeader = (TextView) view
                .findViewById(R.id.tv_dialogHeader);
        TextView tv_forgotTag = (TextView) view.findViewById(R.id.tv_forgotTag);

        et_email.setTypeface(custom_font);
        et_password.setTypeface(custom_font);
        btn_login.setTypeface(custom_font);
        btn_register.setTypeface(custom_font);
        tv_dialogHeader.setTypeface(custom_font);
        tv_forgotTag.setTypeface(custom_font);

        // The login dialog is not dismissed here, so it is still open beneath the reset dialog
        // after that closes.
        tv_forgotTag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                forgotPasswordDialogView();
            }
        });

        btn_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The first failing check shows its message and leaves the dialog open for
                // correction.
                if (et_email.getText().toString().length() > 0
                        && Util.isEmailValid(et_email.getText().toString())) {
                    if (et_password.getText().toString().length() >= 3) {
                        // The dialog closes before the task starts. If login then fails, the user
                        // reaches the dialog again by tapping submit.
                        customDialog.dismiss();
                        new LoginTask().execute(et_email.getText().toString(),
                                et_password.getText().toString());
                    } else {
                        Util.showMessageWithOk(ImageDetailsActivity.this,
                                "Password length should be between 3 to 8 characters!");
                    }
                } else {
                    Util.showMessageWithOk(ImageDetailsActivity.this,
                            "Please enter a valid email id!");
                }
            }
        });

        btn_register.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                registerDialogView();
            }
        });

        // Back or an outside tap closes the dialog without starting any task.
        customDialog.setCancelable(true);
        customDialog.setContentView(view);
        customDialog.show();
    }

    private void forgotPasswordDialogView() {
        final Dialog customDialog = new Dialog(this);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.forgot_password_dialog,
                null);
        final EditText et_email = (EditText) view.findViewById(R.id.et_email);

        // This local btn_submit shadows the activity's field of the same name, so the listener
        // below acts on the dialog's button only.
        Button btn_submit = (Button) view.findViewById(R.id.btn_submit);

        et_email.setTypeface(custom_font);
        btn_submit.setTypeface(custom_font);

        btn_submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A non-empty, valid email closes the dialog and starts ForgotPasswordTask.
                // Anything else shows a prompt and keeps the dialog open.
                if (et_email.getText().toString().length() > 0
                        && Util.isEmailValid(et_email.getText().toString())) {
                    customDialog.dismiss();
                    new ForgotPasswordTask().execute(et_email.getText()
                            .toString());
                } else {
                    Util.showMessageWithOk(ImageDetailsActivity.this,
                            "Please enter a valid email id!");
                }
            }
        });

        customDialog.setCancelable(true);
        customDialog.setContentView(view);
        customDialog.show();
    }

    /**
     * Same dialog setup as login. Its checks run in order: valid email, a password of at least 3
     * characters, then a non-empty nickname. Only when all pass is the dialog closed and
     * RegistrationTask started with email, password and nickname.
     */
    private void registerDialogView() {
        final Dialog customDialog = new Dialog(this);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.register_dialog, null);
        final EditText et_email = (EditText) view.findViewById(R.id.et_email);
        final EditText et_password = (EditText) view
                .findViewById(R.id.et_password);

        Button btn_login = (Button) view.findViewById(R.id.btn_login);
        Button btn_register = (Button) view.findViewById(R.id.btn_register);
        TextView tv_dialogHeader = (TextView) view
                .findViewById(R.id.tv_dialogHeader);
        TextView tv_uniqueTag = (TextView) view.findViewById(R.id.tv_uniqueTag);
        final EditText et_nickname = (EditText) view
                .findViewById(R.id.et_nickname);

        et_email.setTypeface(custom_font);
        et_password.setTypeface(custom_font);
        btn_login.setTypeface(custom_font);
        btn_register.setTypeface(custom_font);
        tv_dialogHeader.setTypeface(custom_font);
        tv_uniqueTag.setTypeface(custom_font);
        et_nickname.setTypeface(custom_font);

        // Goes back to the login dialog, dismissing this one first so the two are never stacked.
        btn_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                loginDialogView();
            }
        });

        btn_register.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (et_email.getText().toString().length() > 0
                        && Util.isEmailValid(et_email.getText().toString())) {
                    if (et_password.getText().toString().length() >= 3) {
                        if (et_nickname.getText().toString().length() > 0) {
                            customDialog.dismiss();
                            new RegistrationTask().execute(et_email.getText()
                                    .toString(), et_password.getText()
                                    .toString(), et_nickname.getText()
                                    .toString());
                        } else {
                            Util.showMessageWithOk(ImageDetailsActivity.this,
                                    "Please enter a valid nick name!");
                        }
                    } else {
                        Util.showMessageWithOk(ImageDetailsActivity.this,
                                "Password length should be between 3 to 8 characters!");
                    }
                } else {
                    Util.showMessageWithOk(ImageDetailsActivity.this,
                            "Please enter a valid email id!");
                }
            }
        });

        customDialog.setCancelable(true);
        customDialog.setContentView(view);
        customDialog.show();
    }

    /**
     * Ends the activity and returns to whatever started it.
     */
    public void onCloseClicked(View mView) {
        this.finish();
    }

    // Background Async task to call the Server and rating an image
    private class RatingTask extends AsyncTask<String, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes the background
         * write visible to the main thread.
         */
        Rating rating;
        protected ProgressDialog mProgressDialog = null;

        @Override
        protected Void doInBackground(String... params) {
            // Parameter order must match the execute call in onSubmitClicked: image id, member id,
            // rating.
            String image_id = params[0];
            String member_id = params[1];
            String user_rating = params[2];
            JsonTaskManager jsonTaskManager = new JsonTaskManager(
                    ImageDetailsActivity.this);
            rating = jsonTaskManager.RatingCalling(image_id, member_id,
                    user_rating);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute already runs on the main thread, where runOnUiThread runs the block
            // immediately, so the progress dialog is up before doInBackground starts.
            runOnUiThread(new Runnable() {
                public void run() {
                    // An AsyncTask instance can execute only once, so this null check always
                    // creates the dialog on that single run.
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(
                                ImageDetailsActivity.this);
                        // The progress dialog is not cancelable, so the screen is blocked until
                        // onPostExecute dismisses it.
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.setTitle(R.string.app_name);
                        mProgressDialog
                                .setMessage(getString(R.string.progress));
                    }
                    mProgressDialog.show();
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mProgressDialog.dismiss();

            // A reply whose rating is not "time_out" goes to settingRatingServiceValues whether or
            // not its status is "0". A "time_out" rating shows the no-connection message, and a
            // null reply shows nothing.
            if ((rating != null) && (!rating.getRating().equals("time_out"))) {
                if (rating.getStatus().equalsIgnoreCase("0")) {
                    settingRatingServiceValues(rating);

                } else {
                    settingRatingServiceValues(rating);
                }
            } else {
                if ((rating != null)
                        && (rating.getRating().equals("time_out"))) {
                    Util.showMessageWithOk(ImageDetailsActivity.this,
                            getString(R.string.noConnection));
                }
            }
        }
    }

    // Background Async task to call the Server and logging in an user

    private class LoginTask extends AsyncTask<String, Void, Void> {
        protected ProgressDialog mProgressDialog = null;

        @Override
        protected Void doInBackground(String... params) {
            String email = params[0];
            String password = params[1];
            JsonTaskManager jsonTaskManager = new JsonTaskManager(
                    ImageDetailsActivity.this);
            // Overwrites the shared user field in the background with the result, including null
            // or a "time_out" user.
            user = jsonTaskManager.LoginUser(email, password);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            runOnUiThread(new Runnable() {
                public void run() {
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(
                                ImageDetailsActivity.this);
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.setTitle(R.string.app_name);
                        mProgressDialog
                                .setMessage(getString(R.string.progress));
                    }
                    mProgressDialog.show();
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mProgressDialog.dismiss();

            // On success, initview rebuilds the screen for the current image. populatingValues
            // reads Util.fetchUserDetails rather than this field, so the controls change only if
            // user details are stored by then. A null result shows no message.
            if ((user != null) && (!user.getUserId().equals("time_out"))) {

                initview();

            } else {
                if ((user != null) && (user.getUserId().equals("time_out"))) {
                    Util.showMessageWithOk(ImageDetailsActivity.this,
                            getString(R.string.noConnection));
                }
            }
        }
    }

    // Background Async task to call the Server and registering an user

    private class RegistrationTask extends AsyncTask<String, Void, Void> {
        protected ProgressDialog mProgressDialog = null;

        @Override
        protected Void doInBackground(String... params) {
            String email = params[0];
            String password = params[1];
            String nickName = params[2];
            JsonTaskManager jsonTaskManager = new JsonTaskManager(
                    ImageDetailsActivity.this);
            // Overwrites the shared user field with the registration result, in the same way
            // LoginTask does.
            user = jsonTaskManager.RegistrationCalling(email, password,
                    nickName);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            runOnUiThread(new Runnable() {
                public void run() {
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(
                                ImageDetailsActivity.this);
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.setTitle(R.string.app_name);
                        mProgressDialog
                                .setMessage(getString(R.string.progress));
                    }
                    mProgressDialog.show();
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mProgressDialog.dismiss();

            // Handled exactly like LoginTask's result: success reruns initview, "time_out" shows
            // the no-connection message, and null shows nothing.
            if ((user != null) && (!user.getUserId().equals("time_out"))) {

                initview();

            } else {
                if ((user != null) && (user.getUserId().equals("time_out"))) {
                    Util.showMessageWithOk(ImageDetailsActivity.this,
                            getString(R.string.noConnection));
                }
            }
        }
    }

    // Background Async task to call the Server to get a fresh password for the
    // user

    private class ForgotPasswordTask extends AsyncTask<String, Void, Void> {
        /**
         * Result string from ForgotPasswordCalling. Only "time_out" produces a message here, and
         * any other value, success included, closes silently.
         */
        String status = null;
        protected ProgressDialog mProgressDialog = null;

        @Override
        protected Void doInBackground(String... params) {
            String email = params[0];
            JsonTaskManager jsonTaskManager = new JsonTaskManager(
                    ImageDetailsActivity.this);
            status = jsonTaskManager.ForgotPasswordCalling(email);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            runOnUiThread(new Runnable() {
                public void run() {
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(
                                ImageDetailsActivity.this);
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.setTitle(R.string.app_name);
                        mProgressDialog
                                .setMessage(getString(R.string.progress));
                    }
                    mProgressDialog.show();
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mProgressDialog.dismiss();

            if ((status != null) && (status.equals("time_out"))) {
                Util.showMessageWithOk(ImageDetailsActivity.this,
                        getString(R.string.noConnection));
            }
        }
    }

    /**
     * Slim background task to simulate a preview
     */
    class PreviewWait extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Sleeping on the background thread keeps the overlay up for 5000 ms without blocking
            // the UI. If the thread is interrupted, the wait ends early and the overlay is removed
            // sooner.
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Preview Over. Remove preview overlay
            Log.e("VISITING", "visited");

            // The cast relies on addContentView having put the overlay into a FrameLayout. The
            // flag is cleared only after removal, so onCreate skips the overlay on later launches
            // once Util.fetchTutorial returns false.
            FrameLayout viewGroup = ((FrameLayout) hintOverlay.getParent());
            viewGroup.removeView(hintOverlay);
            Util.saveTutorial(ImageDetailsActivity.this, false);
        }
    }
}
