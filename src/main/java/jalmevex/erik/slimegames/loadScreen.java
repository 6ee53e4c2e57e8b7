package jalmevex.erik.slimegames;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Start-screen view that draws sky, ground, net and two slimes whose eyes follow the last touch.
 * Tapping a slime cycles its color and broadcasts the choice locally.
 */
public class loadScreen extends View {
    Bitmap ball; //ball image
    Bitmap eye; //eye image, scaled from the ball
    Bitmap wall; //wal in the center to divide the two sides
    Bitmap green_background; //green background bitmap
    Bitmap slime_left; //left slime
    Bitmap slime_right; //right slime
    Bitmap score; //Score Counter
    Bitmap scorecounter;

    boolean isTouch = false; //tests if screen is being touched

    int screenW; //width total (X) of screen
    int screenH; //height total (Y) of screen
    double groundHeight; //distance of ground from bottom of screen
    double wallW; //width of wall
    double wallH; //height of wall
    double ballW; //width of ball
    double ballH; //height of ball
    private float mDownX, mDownY; //used to get screen touch locations
    double slime_L_X, slime_L_Y; //LEFT SLIME LOCATION!
    double slimerx, slimery; //RIGHT SLIME LOCATION
    double slime_L_dX, slime_L_dY; //LEFT SLIME VELOCITY!
    double slimerdx, slimerdy; //RIGHT SLIME VELOCITY
    int initialY; //initial Y position of Ball
    double ballX, ballY; //ball X and Y
    double balldX, balldY; //ball dX and dY
    double acc; //how quickly balls falls
    double m;
    float angle;
    double size; //size of slime, used for collision
    int contactTimer = 0; //used in collision calculation
    int resetScreenCounter = 30; //used in reset screen clock
    String LOG_TAG = "ayy"; //ignore, log tag
    boolean isJumping = false; //if slime is jumping/not on ground
    boolean startJump = false; //used to tell if slime isn't just on ground, but is jumping from ground
    boolean isColliding = false; //tests if it's colliding with ground
    int AI_level = 2; //AI level
    boolean resetScreen = false; //tests if a new game needs to be played
    boolean rightCollision = false; //if ball is colliding at all points with right collision
    boolean leftCollision = false; //if ball is colliding at all points with left collision
    int player_score = 0; //player scores
    int opponent_score = 0; //opponent score
    int max_score = 7; //max score to get to
    boolean isOpponentJumping = false; //if opponentity is jumping
    private boolean isOnClick; //if you can click anything on the screen
    int[] imageStorageLeft = new int[10];
    int[] imageStorageRight = new int[10];
    Intent broadcast = new Intent("send_coordinates");

    //START CONFETTI FUCKING VARIABLES
    int confettinum = 50; //number of confetti
    int[] confettix = new int[confettinum]; //confetti X positions
    double[] confettiy = new double[confettinum]; //confetti y positions
    int[] confettirotate = new int[confettinum]; //confetti rotations
    int[] confettirotatespeed = new int[confettinum]; //confettirotatespeeds
    String[] confettiColors = new String[confettinum]; //actual confetti individual colors
    String[] confettiPossibleColors = new String[9]; //ALL COLORS OF CONFETTI
    //END CONFETTI FUCKING VARIABLES

    //START SLIME CHANGER BULLSHIT
    int leftSlimeColorInt = 0; //Variable to determine left slime color
    public int rightSlimeColorInt = 4; //Variable to determine right slime color
    //END SLIME CHANGER BULLSHIT

    public loadScreen(Context context, AttributeSet attrs) {
        super(context, attrs);

        //START SLIME CHANGER BULLSHIT
        imageStorageLeft[0] = R.drawable.slime_left_1;
        imageStorageLeft[1] = R.drawable.slime_left_2;
        imageStorageLeft[2] = R.drawable.slime_left_3;
        imageStorageLeft[3] = R.drawable.slime_left_4;
        imageStorageLeft[4] = R.drawable.slime_left_5;
        // Index 5 holds slime_left_7 and index 6 holds slime_left_6, so cycling by index does not
        // follow file-name order there.
        imageStorageLeft[6] = R.drawable.slime_left_6;
        imageStorageLeft[5] = R.drawable.slime_left_7;
        imageStorageLeft[7] = R.drawable.slime_left_8;
        imageStorageLeft[8] = R.drawable.slime_left_9;
        imageStorageLeft[9] = R.drawable.slime_left_10;

        imageStorageRight[0] = R.drawable.slime_right_1;
        imageStorageRight[1] = R.drawable.slime_right_2;
        imageStorageRight[2] = R.drawable.slime_right_3;
        imageStorageRight[3] = R.drawable.slime_right_4;
        imageStorageRight[4] = R.drawable.slime_right_5;
        imageStorageRight[6] = R.drawable.slime_right_6;
        imageStorageRight[5] = R.drawable.slime_right_7;
        imageStorageRight[7] = R.drawable.slime_right_8;
        imageStorageRight[8] = R.drawable.slime_right_9;
        imageStorageRight[9] = R.drawable.slime_right_10;

        ball = BitmapFactory.decodeResource(getResources(), R.drawable.ball_transparent);
        eye = BitmapFactory.decodeResource(getResources(), R.drawable.ball_transparent);
        wall = BitmapFactory.decodeResource(getResources(), R.drawable.wall);
        green_background = BitmapFactory.decodeResource(getResources(), R.drawable.bg_green);

        //START SLIME CHANGER BULLSHIT
        leftSlimeColorInt = (int) (10 * Math.random());
        rightSlimeColorInt = (int) (10 * Math.random());
        //END SLIME CHANGER BULLSHIT

        //START SLIME CHANGER BULLSHIT
        slime_left = BitmapFactory.decodeResource(getResources(), imageStorageLeft[leftSlimeColorInt]);
        slime_right = BitmapFactory.decodeResource(getResources(), imageStorageRight[rightSlimeColorInt]);
        //END SLIME CHANGER BULLSHIT
        scorecounter = BitmapFactory.decodeResource(getResources(), R.drawable.scorecounter);

    }
    //Getters and Setters for the colors
    public int getLeftSlimeColor(){
        // Returns the drawable resource id for the current index, not the index itself.
        return imageStorageLeft[leftSlimeColorInt];
    }
    public int getRightSlimeColor(){
        return imageStorageRight[rightSlimeColorInt];
    }
    /**
     * Expects an index 0 to 9 into imageStorageLeft. Call only after onSizeChanged: before it size
     * is 0, and createScaledBitmap rejects a width or height of 0.
     */
    public void setLeftSlimeColor(int leftSlimeColorInt){
        this.leftSlimeColorInt = leftSlimeColorInt;
        //Need to set the images when we change the color
        slime_left = BitmapFactory.decodeResource(getResources(), imageStorageLeft[leftSlimeColorInt]);
        // The slime bitmap is twice as wide as it is tall, e.g. screenW 1920 gives size 124.8 and
        // a 249x124 image.
        slime_left = Bitmap.createScaledBitmap(slime_left, (int) (2 * size), (int) size, true);
    }
    public void setRightSlimeColor(int rightSlimeColorInt){
        this.rightSlimeColorInt = rightSlimeColorInt;
        slime_right = BitmapFactory.decodeResource(getResources(), imageStorageRight[rightSlimeColorInt]);
        slime_right = Bitmap.createScaledBitmap(slime_right, (int) (2 * size), (int) size, true);
    }
    //END COLOR CHANGER BULLSHIT

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        screenW = w;
        screenH = h;
        size = 0.065 * screenW;
        // Puts the ground top at screenH - groundHeight = w/2, e.g. 1920x1080 gives groundHeight
        // 120 and a ground line at y 960. A screen taller than w/2 is needed for ground to show.
        groundHeight = -((w / 2) - h);
        ballX = screenW / 4;
        // Integer math scaled to a 1920-wide screen: 1920 gives 100, 1280 gives 66.
        initialY = screenW * 100 / 1920;
        ballY = initialY;
        slime_L_X = screenW / 4;
        slime_L_Y = screenH - groundHeight;
        slimerx = (screenW * 3) / 4;
        slimery = screenH - groundHeight;

        //START SLIME CHANGER BULLSHIT
        slime_left = Bitmap.createScaledBitmap(slime_left, (int) (2 * size), (int) size, true);//resize slime for size difference
        slime_right = Bitmap.createScaledBitmap(slime_right, (int) (2 * size), (int) size, true);//resize slime for size difference
        //END SLIME CHANGER BULLSHIT
        wall = Bitmap.createScaledBitmap(wall, (int) (0.01 * screenW), (int) (0.08 * screenW), true);//resize wall for size difference
        wallW = wall.getWidth();
        wallH = wall.getHeight();
        ball = Bitmap.createScaledBitmap(ball,(int) (0.03 * screenW),(int) (0.03 * screenW), true);//Scale ball, sizing change
        ballW = ball.getWidth();
        ballH = ball.getHeight();
        eye = Bitmap.createScaledBitmap(ball, (int) ballW/2, (int) ballW/2, true);//Scale eye, sizing change
        scorecounter = Bitmap.createScaledBitmap(scorecounter, (int) (0.75*ballW), (int) (0.75*ballW), true);
        score = Bitmap.createScaledBitmap(ball, (int) (0.75*ballW), (int) (0.75*ballW), true);//Score Counter

        acc = 0.2;
        balldY = 0;

        //START CONFETTI FUCKING COLORS
        confettiPossibleColors[0] =  "#FF0000"; //RED
        confettiPossibleColors[1] = "#FFFFFF"; //WHITE
        confettiPossibleColors[2] = "#000000"; //BLACK
        confettiPossibleColors[3] = "#9A19E3"; //PURPLE
        confettiPossibleColors[4] = "#FC00EF"; //PINK
        confettiPossibleColors[5] = "#1122EC"; //BLUE
        confettiPossibleColors[6] = "#FA7300"; //ORANGE
        confettiPossibleColors[7] = "#00FC1A"; //GREEN
        confettiPossibleColors[8] = "#F3EF0A"; //YELLOW

        //Starts at 1, index 0 is left unset.
        for(int i = 1; i < confettinum; i++) {
            confettix[i] = (int)(screenW * Math.random()); //X location
            confettiy[i] = (int)(-screenH * 0.5 * Math.random()); //Y location
            confettirotate[i] = (int) (180 * Math.random()); //Rotation of each individual confetti piece
            confettirotatespeed[i] = (int)(5 * (Math.random() - .5));//Rotation speed, between -2 and 2
            confettiColors[i] = confettiPossibleColors[(int) (9 * Math.random())]; //COLOR SHIT
        }
        //END CONFETTI FUCKING COLORS
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int index = ev.getActionIndex();
        //START SLIME CHANGER BULLSHIT
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();

                //This isn't pretty, but it works.

                //Change the left slime.
                double xoutLIMIT_LEFT = (mDownX - slime_L_X); //Find X spot if you were at slime
                double youtLIMIT_LEFT = (mDownY - slime_L_Y); //Find Y spot of you at slime

                //If it's inside the circle of slime...
                if (((xoutLIMIT_LEFT * xoutLIMIT_LEFT) + (youtLIMIT_LEFT * youtLIMIT_LEFT)) < (size * size) && mDownY < slime_L_Y) {
                    leftSlimeColorInt++;
                    // Wraps after the tenth image so taps cycle through all ten colors.
                    if (leftSlimeColorInt == 10) leftSlimeColorInt = 0;
                    setLeftSlimeColor(leftSlimeColorInt);
                    // The same Intent is reused for every send, so the other side's extra is
                    // removed and each broadcast carries only the slime that changed. The value is
                    // the resource id as a string.
                    broadcast.removeExtra("RightSlime");
                    broadcast.putExtra("LeftSlime", Integer.toString(imageStorageLeft[leftSlimeColorInt]));
                    LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(broadcast);
                }

                //Change the right slime.
                double xoutLIMIT = (mDownX - slimerx); //Find X spot if you were at slime right
                double youtLIMIT = (mDownY - slimery); //Find Y spot if you were at slime right

                //If you are inside the circle ...
                if (((xoutLIMIT * xoutLIMIT) + (youtLIMIT * youtLIMIT)) < (size * size) && mDownY < slimery) {
                    rightSlimeColorInt++;
                    if (rightSlimeColorInt == 10) rightSlimeColorInt = 0;
                    setRightSlimeColor(rightSlimeColorInt);
                    broadcast.removeExtra("LeftSlime");
                    broadcast.putExtra("RightSlime", Integer.toString(imageStorageRight[rightSlimeColorInt]));
                    LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(broadcast);
                }
            case MotionEvent.ACTION_UP: //falls through from ACTION_DOWN
            case MotionEvent.ACTION_CANCEL:
                if (isOnClick == true) {
                }
                break;

            // Each move updates the last touch point, which the eyes in onDraw track.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_DOWN:
                mDownX = ev.getX(index);
                mDownY = ev.getY(index);
        }
        return true;
    }
    public void changeColors(){

    }
    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        Paint groundRect = new Paint(); //Paint the ground
        groundRect.setColor(Color.parseColor("#22b14c")); //This sets the ground color
        groundRect.setStyle(Paint.Style.FILL); //Well, it's filled.
        Paint background = new Paint(); // Paint the sky
        background.setColor(Color.parseColor("#00A2E8")); //Set the sky color
        background.setStyle(Paint.Style.FILL); //SOMEONE CHECK THAT, is it a paint.fill by default or not?

        canvas.drawRect(0, 0, screenW, (float) (screenH - groundHeight), background); //SKY
        canvas.drawRect(0, (float) (screenH - groundHeight), screenW, screenH, groundRect); //GROUND

        // Unit vector from the left slime toward the last touch. Before any touch this points at
        // the top-left corner. A touch exactly on the slime point gives mag 0 and NaN, and the eye
        // is then drawn at 0.
        double delx = (mDownX - slime_L_X); //Get difference in X values
        double dely = (mDownY - slime_L_Y); //Get difference in Y values
        double mag = Math.sqrt((delx * delx) + (dely * dely)); //Magnitude of delx and dely
        delx = delx / mag; //divide by mag for pointer
        dely = dely / mag; //divide by mag for pointer

        double delxR = (mDownX - slimerx); //Get difference in X values, right slime
        double delyR = (mDownY - slimery); //Get difference in Y values, right slime
        double magR = Math.sqrt((delxR * delxR) + (delyR * delyR)); //Magnitude of delx and dely, right slime
        delxR = delxR / magR; //divide by mag for pointer, right slime
        delyR = delyR / magR; //divide by mag for pointer, right slime

        //START SLIME CHANGER BULLSHIT
        canvas.drawBitmap(slime_left, (int) (slime_L_X - size), (int) (slime_L_Y - size), null);
        canvas.drawBitmap(slime_right, (int) (slimerx - size), (int) (slimery - size), null);

        // Centered on screenW/2 with its bottom on the ground line.
        canvas.drawBitmap(wall, (int) ((screenW / 2) - wallW / 2), (int) (screenH - wallH - groundHeight), null);
        // The eye shifts up to ballW/6 toward the touch, e.g. ballW 57 gives about 9.5 px. The
        // left eye sits right of center and the right eye left of center, so both face the net.
        canvas.drawBitmap(eye, (int) (slime_L_X + (0.44 * size) + ((ballW / 6) * delx)), (int) (slime_L_Y - (0.71 * size) + ((ballW / 6) * dely)), null);
        canvas.drawBitmap(eye, (int) (slimerx - (0.65 * size) + ((ballW / 6) * delxR)), (int) (slimery - (0.71 * size) + ((ballW / 6) * delyR)), null);
        // Requests another frame every time, so the view redraws continuously and the eyes follow
        // the touch.
        invalidate();
    }

}
