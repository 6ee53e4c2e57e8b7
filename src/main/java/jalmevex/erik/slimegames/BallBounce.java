/*
 * Runs a two-slime volleyball game inside a custom View whose onDraw is the game loop. Each frame
 * it moves the player's slime from touch input and steers the right slime by AI or by received
 * opponent state. It then advances the ball through detectCollision, handles point and game-over
 * countdowns, draws the scene and calls invalidate to schedule the next frame. onSizeChanged
 * doubles as the reset routine that restores positions and rescales bitmaps after each point. In
 * multiplayer the view exchanges semicolon-separated strings through LocalBroadcastManager,
 * sending on "send_coordinates" and receiving on "opponent_coordinates", with x mirrored so each
 * device shows its own player on the left.
 */
package jalmevex.erik.slimegames;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BallBounce extends View {

    //variables for the game
    public int coldStreak,hotStreak;
    /**
     * Pixel positions: ballX/ballY is the ball centre, and slime_L_X/slime_L_Y and slimerx/slimery
     * are the centre of each slime's flat base. The d fields are speeds in pixels per frame on a
     * 1920-wide reference screen and are multiplied by screenW/1920 when applied. groundHeight is
     * the height of the green strip below the play line.
     */
    double ballW, ballX, ballY,balldY, balldX,slimerx,slimery,slime_L_X,groundHeight,ballH,acc,wallW,wallH,size,slime_L_dX,slime_L_dY,slimerdx,slimerdy,slime_L_Y,m;
    /**
     * AI_level selects the branch in AI_process and also indexes computerName as AI_level-1, so it
     * must stay between 1 and 5. AI_process only steers for levels 1, 2 and 3.
     */
    int initialY,screenH,screenW,leftSlimeColor,rightSlimeColor,AI_level=1;
    private float mDownX;
    private float mDownY;
    /**
     * Frames left before a pending point or game end is processed: 30 between points, 250 after a
     * win and 120 after a loss.
     */
    int resetScreenCounter=30;
    boolean isTouch=false;
    boolean gameOver;
    /**
     * End time of the previous frame in milliseconds, used by the frame pacing at the end of
     * onDraw.
     */
    double systemtime=System.currentTimeMillis();
    /**
     * Frames the resynchronizing banner stays up once synch is set; it is reset to 100 when it
     * runs out.
     */
    int synchtimer=100;
    double storedtime;
    String LOG_TAG="ayy";
    /**
     * Latest raw message from the opponent. It is null until the first one arrives, which the
     * parse in onDraw tolerates by catching NullPointerException.
     */
    String opponentState;
    boolean opponent_status_acted_upon=true;
    /**
     * desync drops by one per frame and is refilled to desync_default by ball contacts and by each
     * fully parsed opponent message. At exactly zero, the device whose opponent_number exceeds its
     * your_number resyncs. The two numbers also decide the first serve side.
     */
    int messagenumber,your_number,opponent_number,number_one,number_two,desync,desync_default=300;
    boolean multiPlayer,synch=false;
    boolean isJumping=false;
    boolean initializeMultiplayer=false;
    boolean startJump=false;
    boolean isColliding=false;
    boolean resetScreen=false;
    boolean rightCollision=false;
    boolean leftCollision=false;
    int player_score=0;
    boolean startonotherside;
    int opponent_score=0;
    /**
     * Points needed to win. The receiver reads a score as the single trailing character after '!',
     * which holds for values up to 9.
     */
    int max_score=5;
    boolean isOpponentJumping=false;
    boolean opponent_quit=false;
    public void addOpponentScore(){
        opponent_score++;
    }

    /**
     * Registers the opponent-message receiver while the view exists; onDetachedFromWindow
     * unregisters it.
     */
    public BallBounce(Context context, AttributeSet attrs) {
        super(context, attrs);
        populateComputerNames();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                mMessageReceiver, new IntentFilter("opponent_coordinates"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Labels for the right slime, indexed by AI_level-1; in multiplayer onDraw overwrites the
     * current slot with opponent_name.
     */
    String[] computerName=new String[5];
    String user_name="",opponent_name="";

    private void populateComputerNames(){
        computerName[0]="Novice Slime";
        computerName[1]="Tricky Slime";
        computerName[2]="Wise Slime";
        computerName[3]="Elite Slime";
        computerName[4]="[placeholder]";
    }
    /**
     * One intent is reused for every outgoing message, and each send overwrites its "message"
     * extra.
     */
    Intent broadcast = new Intent("send_coordinates");

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            if (intent.getStringExtra("message") != null) {
                // A '?' anywhere means the opponent left. If the game is not already won, the
                // local player gets max_score, and onDraw then keeps resetScreen set, runs the
                // 250-frame countdown and closes the activity.
                if(intent.getStringExtra("message").contains("?")&&player_score<max_score){
                    player_score=max_score;
                    resetScreenCounter=250;
                    gameOver=true;
                    opponent_quit=true;
                    resetScreen=false;
                }else {
                    String teststring = intent.getStringExtra("message");
                    if (teststring.substring(teststring.length() - 2).equals(";;")){
                    }
                    // Stored for onDraw, which parses it on its next frame.
                    opponentState = teststring;
                    // '[' marks a resync sent by the other device: local positions are reset and
                    // the banner shown, and the ball fields of the same message are parsed later
                    // in onDraw.
                    if(opponentState.contains("[")){
                        synch=true;
                        onSizeChanged(screenW,screenH,screenW,screenH);
                    }
                    // '!' carries the sender's score as the last character, which is this player's
                    // score. It is applied only when it differs and the game is running; for
                    // example, a message ending ";!3" while player_score is 2 sets it to 3.
                    if (opponentState.contains("!")&&!gameOver&&player_score!=Integer.parseInt(opponentState.substring(opponentState.length()-1,opponentState.length()))) {
                        player_score=(Integer.parseInt(opponentState.substring(opponentState.length()-1,opponentState.length())));
                        coldStreak=0;
                        hotStreak++;
                        if(opponent_score>=max_score){
                            gameOver=true;
                            resetScreenCounter=120;
                        }else if(player_score>=max_score){
                            gameOver=true;
                            resetScreenCounter=250;
                            resetScreen=false;
                        } else {
                            // This player scored, so the next serve starts on the left quarter.
                            // ballX is set after onSizeChanged because that method may place the
                            // ball at three quarters.
                            onSizeChanged(screenW,screenH,screenW,screenH);
                            ballX=screenW*1/4;
                            resetScreenCounter=30;
                            resetScreen = false;
                        }
                    }
                }
            }
        }
    };

    /**
     * The argument is a drawable resource id that is decoded to a new bitmap. The bitmap keeps its
     * decoded size until the next onSizeChanged call scales it to 2*size by size, and drawing and
     * contact radius both depend on that size.
     */
    public void setLeftSlimeColor(int color){
        leftSlimeColor=color;
        slime_left=BitmapFactory.decodeResource(this.getResources(),color);
    }

    public void setDifficulty(int difficultyLevel){
        AI_level = difficultyLevel;
    }

    public String getName(String username){
        return username;
    }

    public void setUser_Name(String username){
        // An empty username (the only input the empty pattern matches) is shown as "Anonymous
        // Slime".
        user_name=(username.matches("")) ? "Anonymous Slime" : username;
    }

    public void setOpponent_Name(String name2){
        opponent_name=name2;
    }

    public void setRightSlimeColor(int color){
        rightSlimeColor=color;
        slime_right=BitmapFactory.decodeResource(this.getResources(),color);
    }

    /**
     * These are decoded at full resource size when the view is built, and onSizeChanged replaces
     * them with scaled copies. eye and score are rebuilt from the scaled ball bitmap rather than
     * from their own resources.
     */
    Bitmap   ball = BitmapFactory.decodeResource(getResources(), R.drawable.ball_transparent),
            eye = BitmapFactory.decodeResource(getResources(), R.drawable.ball_transparent),
            wall = BitmapFactory.decodeResource(getResources(), R.drawable.wall),
            green_background = BitmapFactory.decodeResource(getResources(), R.drawable.bg_green),
            slime_left = BitmapFactory.decodeResource(this.getResources(),R.drawable.slime_left_1),
            slime_right = BitmapFactory.decodeResource(this.getResources(),R.drawable.slime_right_4),
            scorecounter = BitmapFactory.decodeResource(this.getResources(),R.drawable.scorecounter),
            smile_left = BitmapFactory.decodeResource(getResources(), R.drawable.smile_left),
            smile_right = BitmapFactory.decodeResource(getResources(), R.drawable.smile_right),
            left_button = BitmapFactory.decodeResource(this.getResources(),R.drawable.left_button),
            right_button = BitmapFactory.decodeResource(this.getResources(),R.drawable.right_button),
            score;
    private boolean isOnClick;

    /**
     * Called by the framework on layout and called directly as a reset after each point or resync,
     * with the current size passed as both old and new. It restores start positions and speeds,
     * rescales bitmaps, reshuffles confetti and refills desync.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        screenW=w;
        screenH=h;
        // will be called after the view is drawn in order to know the size
        if(multiPlayer == true && your_number>opponent_number&&player_score==0&&opponent_score==0){
            // At 0-0 in multiplayer, the device with the higher your_number puts the ball on its
            // right and the other puts it on its left. Because x is mirrored, both then show it on
            // the lower-numbered player's side when the numbers differ.
            ballX=screenW*3/4;
        } else if(startonotherside) {
            // startonotherside is a one-shot flag: it serves from the right once and then clears
            // itself.
            ballX = screenW*3/4;
            startonotherside=false;
        } else {
            ballX=screenW*1/4;
        }
        // size is the slime half-width, for example 124.8 px on a 1920-wide screen, and each slime
        // bitmap is 2*size wide by size high.
        size=(0.065)*screenW;

        // This equals h - w/2, so the play line at screenH - groundHeight sits at y = w/2. On a
        // 1920 by 1080 screen groundHeight is 120 and the ground is at y = 960.
        groundHeight = -(w / 2 - h);

        // Integer arithmetic gives 100 px on a 1920-wide screen, and the ball restarts at this
        // height after each reset.
        initialY=screenW*100/1920;
        ballY=initialY;

        slime_L_X=screenW/4;
        slime_L_Y=screenH - groundHeight;
        slimerx=screenW*3/4;
        slimery=screenH - groundHeight;

        // Each call scales to fixed target sizes from the current bitmaps, so repeated resets keep
        // the same dimensions instead of compounding.
        slime_left = Bitmap.createScaledBitmap(slime_left, (int)(2*size), (int)(size), true);
        smile_left = Bitmap.createScaledBitmap(smile_left, (int)(2*size), (int)size, true);
        slime_right = Bitmap.createScaledBitmap(slime_right,(int)(2*size),(int)size, true);
        smile_right = Bitmap.createScaledBitmap(smile_right, (int)(2*size), (int)size, true);
        wall = Bitmap.createScaledBitmap(wall,(int)(0.01*screenW),(int)(0.08*screenW), true);
        wallW=wall.getWidth();
        wallH=wall.getHeight();

        // The ball diameter is 3% of the width, 57 px at 1920. ballW then sizes the eye, the score
        // pips and the corner buttons.
        ball = Bitmap.createScaledBitmap(ball,(int)(0.03*screenW),(int)(0.03*screenW), true);
        ballW = ball.getWidth();
        ballH = ball.getHeight();
        eye = Bitmap.createScaledBitmap(ball, (int)ballW/2, (int)ballW/2, true);
        scorecounter = Bitmap.createScaledBitmap(scorecounter,(int)(0.75*ballW),(int)(0.75*ballW),true);
        score = Bitmap.createScaledBitmap(ball, (int)(0.75*ballW), (int)(0.75*ballW), true);
        left_button = Bitmap.createScaledBitmap(left_button,(int)(10*ballW),(int)(10*ballW), true);
        right_button = Bitmap.createScaledBitmap(right_button,(int)(10*ballW),(int)(10*ballW), true);

        //drop acceleration
        balldY=0;
        // Gravity is added to balldY once per frame in detectCollision.
        acc=.4;
        //Possible confetti colors
        confettiPossibleColors[0]="#FF0000";
        confettiPossibleColors[1]="#FFFFFF";
        confettiPossibleColors[2]="#000000";
        confettiPossibleColors[3]="#9A19E3";
        confettiPossibleColors[4]="#FC00EF";
        confettiPossibleColors[5]="#1122EC";
        confettiPossibleColors[6]="#FA7300";
        confettiPossibleColors[7]="#00FC1A";
        confettiPossibleColors[8]="#F3EF0A";
        //Fill in our confetti
        for(int i = 1; i<confettinum; i++){
            // Confetti starts at a random x and above the top edge, up to half a screen height up,
            // so it falls into view after a win.
            confettix[i]=(int)((screenW)*Math.random());
            confettiy[i]=(int)((-screenH*0.5)*Math.random());
            confettirotate[i]=(int)(180*Math.random());
            // The int cast truncates 5*(r-0.5), which lies between -2.5 and 2.5, so the rotation
            // speed is -2 to 2 degrees per frame.
            confettirotatespeed[i]=(int)(5*(Math.random()-.5));
            //Find our color randomly on the fly
            confettiColors[i]=confettiPossibleColors[(int)(Math.random()*9)];
        }
        // desync is refilled so a reset does not immediately trigger another resync.
        desync=desync_default;
    }

    int confettinum = 50;
    int[] confettix = new int[confettinum];
    double[] confettiy = new double[confettinum];
    int[] confettirotate = new int[confettinum];
    int[] confettirotatespeed = new int[confettinum];
    String[] confettiColors = new String[confettinum];
    String[] confettiPossibleColors= new String[9];

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // getActionIndex is 1 for an event on the second pointer, so a second finger starts a jump
        // if the slime is on the ground.
        int index = ev.getActionIndex();
        if (index == 1&&!isJumping) {
            startJump=true;
        }
        int action = ev.getActionMasked();
        switch (action) {
            // ACTION_DOWN has no break: a new press records the position and then falls into the
            // release case, zeroing horizontal speed until a move event arrives.
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                slime_L_dX = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
                mDownX = ev.getX();
                mDownY = ev.getY();
                // Touches above screenH*3/5 + groundHeight also jump; on 1920 by 1080 that means y
                // below 768.
                if (!isJumping && mDownY<screenH*3/5 + groundHeight) {
                    startJump = true;
                }
                slime_L_dX=moveSlime((int)mDownX,(int)mDownY);
                break;
        }
        return true;
    }

    /**
     * Accelerates slime_L_dX toward the touch x by 2 per touch event, capped at ±10, and returns
     * the new value, which onTouchEvent stores back into the same field. The zero branch is
     * reached only when the touch x equals slime_L_X and is not in the leftmost fifteenth of the
     * screen.
     */
    public double moveSlime(int mouseX,int mouseY) {
        if (mouseX > slime_L_X) {
            slime_L_dX += 2;
            slime_L_dX=Math.min(slime_L_dX,10);
        } else if (mouseX < slime_L_X || mouseX < screenW/15) {
            slime_L_dX -= 2;
            slime_L_dX=Math.max(slime_L_dX,-10);
        } else {
            slime_L_dX = 0;
        }
        return slime_L_dX;
    }

    /**
     * Applies gravity, then checks one collision per call in a fixed priority: side walls, ground,
     * net faces, net top, left slime, right slime. It adjusts velocity or position for the first
     * match and returns whether any matched, which onDraw uses to skip drag. It does not move the
     * ball by its velocity; onDraw does that afterwards.
     */
    public boolean detectCollision(){
        //Apply gravity
        balldY+=acc;
        //Distance between ball position and slime position
        double qL= Math.sqrt((ballX-slime_L_X)*(ballX-slime_L_X)+(ballY-slime_L_Y)*(ballY-slime_L_Y));
        // The contact radius is half the slime bitmap width plus the ball radius, for example 124
        // + 28.5 = 152.5 px at 1920 width.
        double zL = slime_left.getWidth()/2+ballW/2;
        double qR= Math.sqrt((ballX-slimerx)*(ballX-slimerx)+(ballY-slimery)*(ballY-slimery));
        double zR = slime_right.getWidth()/2+ballW/2;
        //Detect collision
        boolean z;
        // A side-wall hit mirrors balldX and puts the ball back just inside, so the next frame
        // does not detect the same hit again.
        if(ballX-ballW/2 < 0){
            balldX=-balldX;
            ballX=ballW/2;
            desync=desync_default;
            z=true;
        } else if (ballX+ballW/2 > screenW){
            balldX=-balldX;
            ballX =screenW-ballW/2;
            z=true;
        } else if (ballY+ballH/2 > screenH- groundHeight){
            balldY=0;
            balldX=0;
            if(!multiPlayer || ballX<screenW/2) {
                resetScreen = true;
            }
            z=true;
        } else if(ballX+ballW/2 > screenW/2-wallW/2 && ballX+ballW/2 < screenW/2+wallW/2 && ballY > screenH-wallH- groundHeight) {
            balldX = -balldX;
            desync=desync_default;
            z = true;
        } else if(ballX-ballW/2 < screenW/2+wallW/2 && ballX-ballW/2 > screenW/2-wallW/2 && ballY > screenH-wallH- groundHeight){
            balldX = -balldX;
            z = true;
        }else if(ballY+ballH/2 > screenH-wallH- groundHeight && ballX-ballW/2<screenW/2+wallW/2 && ballX+ballW/2 > screenW/2-wallW/2) {
            balldY = -balldY;
            desync=desync_default;
            z = true;
        }else if(zL>qL && slime_L_Y>ballY-ballW/2){
            // When the ball is above the base or falling, its velocity is reflected about the line
            // from the slime centre to the ball.
            if(slime_L_Y>ballY || balldY>0) {
                // Calculate vector between ball and slime
                double theta = (ballY - slime_L_Y) / (ballX - slime_L_X);
                // Slope to angle
                theta = Math.atan(theta);
                // Calculate reflected and unreflected components
                double reflectedcomponent = -1 * ((balldY - slime_L_dY) * Math.sin(theta) + (balldX - slime_L_dX) * Math.cos(theta));
                // Only the normal line matters, so atan losing the quadrant does not change the
                // result: flipping the normal flips both components and the rebuilt velocity is
                // the same. A ball straight above gives an infinite slope and a vertical normal.
                // The normal part uses speed relative to the slime, so a moving slime adds speed
                // to the ball.
                double unreflectedcomponent = (balldY) * Math.cos(theta) - (balldX) * Math.sin(theta);
                // Assign the components by reversing the matrix transformation
                balldX = reflectedcomponent * Math.cos(theta) - unreflectedcomponent * Math.sin(theta);
                balldY = reflectedcomponent * Math.sin(theta) + unreflectedcomponent * Math.cos(theta);
                // The ball is nudged by the slime's scaled velocity so it moves out of the contact
                // area along with the slime.
                ballX += slime_L_dX * screenW / 1920;
                ballY += slime_L_dY * screenW / 1920;
                //Detect mid-collision condition
                leftCollision = true;
                desync=desync_default;
            }else{
                //Make it inverse
                balldY=Math.min(-balldY+acc,slime_L_dY);
                desync=desync_default;
            }
            if(multiPlayer){
                //Reverse coordinates
                broadcast.putExtra("message",(1-(slime_L_X/screenW))+";"+(slime_L_Y/screenW)+";"+(1-(ballX/screenW))+";"+(ballY/screenW)+";"+(-balldX)+";"+balldY+";");
                // The state is mirrored for the opponent: x becomes 1 - x/screenW and balldX is
                // negated, while y is kept. Both coordinates are divided by screenW, so each
                // device rescales by its own width; for example, a slime at 480 on a 1920 screen
                // is sent as 0.75.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcast);
            }
            z=true;
        }else if(zR>qR && slimery > ballY-ballW/2 && !multiPlayer){
            if(slimery>ballY || balldY>0) {
                // Calculate vector between ball and slime
                double theta = (ballY - slimery) / (ballX - slimerx);
                // Slope to angle
                theta = Math.atan(theta);
                // Calculate reflected and unreflected components
                double reflectedcomponent = -1 * ((balldY - slimerdy) * Math.sin(theta) + (balldX - slimerdx) * Math.cos(theta));
                double unreflectedcomponent = (balldY) * Math.cos(theta) - (balldX) * Math.sin(theta);
                // Assign the components by reversing the matrix transformation
                balldX = reflectedcomponent * Math.cos(theta) - unreflectedcomponent * Math.sin(theta);
                balldY = reflectedcomponent * Math.sin(theta) + unreflectedcomponent * Math.cos(theta);
                ballX += slimerdx * screenW / 1920;
                ballY += slimerdy * screenW / 1920;
                //Detect mid-collision condition
                rightCollision = true;
            } else {
                //Invert
                balldY=Math.min(-balldY+acc,slimerdy);
            }
            z=true;
        } else {
            z=false;
        }
        return z;
    }

    public void set_multiplayer_numbers(int your_number,int opponent_number){
        this.your_number=your_number;
        this.opponent_number=opponent_number;
    }

    /**
     * Updates slimerdx and slimerdy for the right slime by difficulty, then applies them and lands
     * the slime. Other difficulty values skip steering but still move the slime. Each branch ends
     * by clamping slimerdx against the right wall and the net.
     */
    public void AI_process(int AI_difficulty){
        if(AI_difficulty==1) {
            //Make the slime jump under random conditions
            if((Math.random() > 0.958 && !isOpponentJumping && ballX>screenW/2)||(opponent_score>=max_score&&!isOpponentJumping)){
                // The AI has about a 4.2% chance per frame to jump while the ball is on its half,
                // and it jumps whenever it is on the ground after winning. A jump speed of -25
                // gaining 1 per frame gives about 25 frames up and 25 down.
                slimerdy = -25;
                isOpponentJumping=true;
            }
            if(opponent_score>=max_score&&!isOpponentJumping){
                slimerdy = -25;
                isOpponentJumping=true;
            }
            //Apply gravity while in the air
            if(isOpponentJumping){
                slimerdy+=1;
            }
            //Keep up with the ball if we're on the other side of the net
            if(ballX>slimerx+((-50-20*Math.random())*screenW/1920)&&ballX>screenW/2){
                // The slime chases a ball ahead of a random point 50 to 70 reference pixels left
                // of it, rushes back at full speed when the ball is behind that point and below
                // two thirds of the play height, and otherwise drifts to stay between 11/16 and
                // 13/16 of the width.
                slimerdx+=1;
                slimerdx=Math.min(slimerdx,10);
            }else if(ballX<slimerx+((-50-20*Math.random())*screenW/1920)&&ballX>screenW/2&&ballY>2*(screenH-groundHeight)/3){
                //Keep up with ball when behind because directional hits are common
                slimerdx=-10;
                slimerdx=Math.max(slimerdx,-10);
            }else if(slimerx>screenW*13/16){
                //Stay closer to net
                slimerdx-=2;
                slimerdx=Math.max(slimerdx,-10);
            }else if(slimerx<screenW*11/16){
                slimerdx+=2;
                slimerdx=Math.min(slimerdx,10);
            }
            //If slime hits the second wall
            if(slimerx+size>screenW){
                // Near the right wall only leftward or zero speed is kept, and near the net only
                // rightward or zero.
                slimerdx=Math.min(slimerdx,0);
            }
            //If slime hits the net
            if(slimerx-size<screenW/2){
                slimerdx=Math.max(slimerdx,0);
            }
        } else if (AI_difficulty==2){
            double randJump = Math.random();
            //Distance between ball and slime
            double qR = Math.sqrt((ballX - slimerx) * (ballX - slimerx) + (ballY - slimery) * (ballY - slimery));
            //Distance of radius
            double zR = slime_right.getWidth()/2+ballW/2;
            // The jump trigger radius is 1.5 times the contact radius, and the same radius is
            // reused for backing off below.
            zR*=1.5;
            if((!isOpponentJumping&&zR>qR)||(opponent_score>=max_score&&!isOpponentJumping)){
                slimerdy=-25;
                isOpponentJumping=true;
            }
            //Keep falling until on land
            if(isOpponentJumping) {
                slimerdy+=1;
            }
            //Predict where the ball will be
            double ballprediction=(screenH-groundHeight-ballY)*balldX/balldY+ballX;
            //If prediction show ball will be x distance correct
            if(ballprediction>slimerx-screenW*50/1920&&ballX>screenW/2){
                slimerdx+=2;
                slimerdx=Math.min(slimerdx,10);
            }else if(ballprediction<slimerx-screenW*50/1920&&ballX>screenW/2){
                slimerdx-=2;
                slimerdx=Math.max(slimerdx,-10);
                //To prevent overlap
            }else if(ballX<screenW/2){
                // While the ball is on the player's side, the AI holds a position mirroring the
                // player's slime across the centre at slime_L_X + screenW/2.
                if(slimerx>slime_L_X+screenW/2){
                    slimerdx-=2;
                    slimerdx=Math.max(slimerdx,-10);
                }else{
                    slimerdx+=2;
                    slimerdx=Math.min(slimerdx,10);
                }
            }
            //If ball is too close
            if(zR>qR){
                // Adds a further -2 while the ball is within the jump radius, on top of any
                // earlier adjustment.
                slimerdx-=2;
                slimerdx=Math.max(slimerdx,-10);
            }
            //If slime hits the second wall
            if(slimerx+size>screenW){
                slimerdx=Math.min(slimerdx,0);
            }
            //If slime hits the net
            if(slimerx-size<screenW/2){
                slimerdx=Math.max(slimerdx,0);
            }
        } else if (AI_difficulty==3){
            //Calculate time in the air - we'll be using this a lot
            double time=(-balldY+Math.sqrt(balldY*(balldY)+2*(acc)*(screenH-groundHeight-ballY)*screenW/1920))/acc;
            //Calculate ball non-collision position
            double ballfinalposition=ballX+balldX*time;
            //Randomly jump sometimes
            double randJump=Math.random();
            //Calculate distance between ball and slime
            double qR = Math.sqrt((ballX - slimerx) * (ballX - slimerx) + (ballY - slimery) * (ballY - slimery));
            //Calculate distance to consider a "too close"
            double zR = 1.5*(slime_right.getWidth()/2+ballW/2);
            //Reflect the prediction off the far wall
            if(ballfinalposition>screenW){
                // The flight time solves y + dY*t + acc*t²/2 = groundY for t, with the distance
                // scaled by screenW/1920, and the landing x ignores drag. A prediction past the
                // right wall is reflected, so 2100 on a 1920 screen becomes 1740. The jump is in
                // the else branch, so no jump happens on frames where the prediction is reflected.
                ballfinalposition=screenW*2-ballfinalposition;
            }else if((randJump>.5&&!isOpponentJumping&&qR<zR)||(!isOpponentJumping&&opponent_score>=max_score)){
                //Jump on the oncoming ball
                slimerdy=-25;
                isOpponentJumping=true;
            }
            if(isOpponentJumping) {
                slimerdy+=1;
            }
            //Back off if the ball is too close
            zR*=1.5;
            // zR has now been scaled twice, so backing off starts at 2.25 times the contact radius
            // while jumping uses 1.5 times.
            if(qR<zR){
                slimerdx-=2;
                slimerdx=Math.max(slimerdx,-10);
            }
            //If we're on the wrong side, immediately go to the correct side without calculating
            if(ballX<screenW/2){
                if(slimerx>slime_L_X+screenW/2){
                    slimerdx-=2;
                    slimerdx=Math.max(slimerdx,-10);
                }else{
                    slimerdx+=2;
                    slimerdx=Math.min(slimerdx,10);
                }
            }
            //If the ball's going to be on the correct side
            if(ballfinalposition>screenW/2&&ballfinalposition>slimerx-screenW*50/1920){
                // These rules run in sequence and each adds to slimerdx, so several can act in one
                // frame before the final clamps. Prediction steering only acts when the landing
                // point is on the AI's half.
                slimerdx+=2;
                slimerdx=Math.min(slimerdx,10);
            }else if(ballfinalposition>screenW/2&&ballfinalposition<slimerx-screenW*50/1920){
                slimerdx-=2;
                slimerdx=Math.max(slimerdx,-10);
            }
            //If slime hits the second wall
            if(slimerx+size>screenW){
                slimerdx=Math.min(slimerdx,0);
            }
            //If slime hits the net
            if(slimerx-size<screenW/2){
                slimerdx=Math.max(slimerdx,0);
            }
        }
        //Process movement anyway
        slimerx+=slimerdx*screenW/1920;
        slimery+=slimerdy*screenW/1920;
        //If slime hits ground, reset acceleration and position
        if(slimery > screenH- groundHeight){
            slimerdy=0;
            slimery=screenH- groundHeight;
            isOpponentJumping=false;
        }
    }

    public void opponentJump(){

    }





    /**
     * Runs one game step and draws it, then calls invalidate so the framework calls it again. The
     * order is: player and AI movement, multiplayer exchange, ball physics, point handling,
     * drawing, then frame pacing.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //automode input
        if(!multiPlayer){
            AI_process(AI_level);
        }
        //slime collision code
        if (slime_L_X<size)
        {
            // Past the left edge, the slime snaps back one pixel inside and stops; on a clamped
            // frame it does not move by its speed.
            slime_L_X=(int)(size + 1);
            slime_L_dX = 0;
        }
        else if (slime_L_X>screenW/2-size)
        {
            // This is the mirrored clamp against the net, which keeps the slime's whole width on
            // the left half.
            slime_L_X=(int)(screenW/2 - size);
            slime_L_dX = 0;
        }
        else
        {
            slime_L_X+=slime_L_dX*screenW/1920;
        }

        if (isJumping)
        {
            // Landing is checked before a new jump is applied, so a jump requested on the landing
            // frame is not cancelled by the ground check.
            if (slime_L_Y>= screenH - groundHeight)
            {
                slime_L_dY = 0;
                slime_L_Y = screenH - groundHeight;
                isJumping=!isJumping;
            }
            else
                slime_L_dY+=1;
        }
        if (startJump) {
            slime_L_dY=-25;
            isJumping=true;
            startJump=false;
        }

        slime_L_Y+=slime_L_dY*screenW/1920;

        if (multiPlayer){
            //Reverse coordinates
            broadcast.putExtra("message",(1-(slime_L_X/screenW))+";"+(slime_L_Y/screenW)+";;;;");
            // Only the slime position is sent each frame. The four empty ball fields make
            // Double.parseDouble throw in a full parse like the one below, which then falls back
            // to the slime fields alone.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcast);
            try {
                // Parses the latest opponentState every frame, whether or not it was handled
                // before. Two integer fields go into number_one and number_two, followed by slime
                // x and y, ball x and y (each times screenW) and ball velocity, with each field
                // ending in ';'. Ball position is assigned only after both its fields parse, so a
                // failure leaves the locally simulated ball in place.
                number_one = Integer.parseInt(opponentState.substring(0, opponentState.indexOf(";")));
                String opponentStatemod = opponentState.substring(opponentState.indexOf(";") + 1);
                number_two = Integer.parseInt(opponentStatemod.substring(0, opponentStatemod.indexOf(";")));
                opponentStatemod = opponentStatemod.substring(opponentStatemod.indexOf(";") + 1);
                slimerx = screenW * Double.parseDouble(opponentStatemod.substring(0, opponentStatemod.indexOf(";")));
                opponentStatemod = opponentStatemod.substring(opponentStatemod.indexOf(";") + 1);
                slimery = screenW * Double.parseDouble(opponentStatemod.substring(0, opponentStatemod.indexOf(";")));
                opponentStatemod = opponentStatemod.substring(opponentStatemod.indexOf(";") + 1);
                double ballXt = (Double.parseDouble(opponentStatemod.substring(0, opponentStatemod.indexOf(";"))));
                opponentStatemod = opponentStatemod.substring(opponentStatemod.indexOf(";") + 1);
                double ballYt = (Double.parseDouble(opponentStatemod.substring(0, opponentStatemod.indexOf(";"))));
                ballY = screenW * ballYt;
                ballX = screenW * ballXt;
                opponentStatemod = opponentStatemod.substring(opponentStatemod.indexOf(";") + 1);
                balldX = Double.parseDouble(opponentStatemod.substring(0, opponentStatemod.indexOf(";")));
                opponentStatemod = opponentStatemod.substring(opponentStatemod.indexOf(";") + 1);
                balldY = Double.parseDouble(opponentStatemod.substring(0, opponentStatemod.indexOf(";")));
                opponent_status_acted_upon=true;
                // A complete parse refills desync; a slime-only message does not.
                desync=desync_default;
            }catch(NullPointerException|NumberFormatException|StringIndexOutOfBoundsException e){
                // This fallback keeps just the opponent slime position. A null opponentState
                // before any message makes both attempts throw and changes nothing.
                try {
                    number_one = Integer.parseInt(opponentState.substring(0, opponentState.indexOf(";")));
                    String opponentStatemod = opponentState.substring(opponentState.indexOf(";") + 1);
                    number_two = Integer.parseInt(opponentStatemod.substring(0, opponentStatemod.indexOf(";")));
                    opponentStatemod = opponentStatemod.substring(opponentStatemod.indexOf(";") + 1);
                    slimerx = screenW * Double.parseDouble(opponentStatemod.substring(0, opponentStatemod.indexOf(";")));
                    opponentStatemod = opponentStatemod.substring(opponentStatemod.indexOf(";") + 1);
                    slimery = screenW * Double.parseDouble(opponentStatemod.substring(0, opponentStatemod.indexOf(";")));
                    opponentStatemod = opponentStatemod.substring(opponentStatemod.indexOf(";") + 1);
                }catch(NullPointerException|NumberFormatException e1){

                }
            }
        }

        // Drag of 4% per frame applies only to speeds above 20 (squared speed 400) and never on a
        // collision frame, so bounces keep their full speed.
        if(!detectCollision()){
            //Slow down ball
            if(balldX*balldX+balldY*balldY>400) {
                balldX *= 0.96;
                balldY *= 0.96;
            }
            ballX+=balldX*screenW/1920;
            ballY+=balldY*screenW/1920;
        }else{
            //Just move ball without slowdown
            ballX+=balldX*screenW/1920;
            ballY+=balldY*screenW/1920;
        }
        //reset counter and start animation
        if(player_score>=max_score){
            // A won game keeps the countdown running every frame, which also keeps the winner's
            // slime jumping.
            resetScreen=true;
        }
        if(resetScreen){
            resetScreenCounter--;
            if(gameOver&&!isJumping&&player_score>=max_score){
                //Make the winning slime jump
                startJump=true;
                hotStreak=3;
            }
            if(gameOver&&opponent_score>=max_score){
                coldStreak=3;
            }
            // When the game is over and the countdown has finished, the hosting activity is
            // closed; the cast requires the view's context to be an Activity.
            if(gameOver&&resetScreenCounter==0){
                //End the game
                Activity activity = (Activity) getContext();
                activity.finish();
            }
            if (resetScreenCounter == 0) {
                // The half where the ball landed decides the point, and the right half means the
                // player scored. In multiplayer the player's points arrive through the opponent's
                // '!' message instead, so nothing is added here.
                if (ballX>screenW/2) {
                    if (!multiPlayer){
                        //Player scored
                        player_score++;
                        hotStreak++;
                        coldStreak = 0;
                        if (player_score >= max_score) {
                            gameOver = true;
                            resetScreenCounter = 250;
                        } else {
                            onSizeChanged(screenW, screenH, screenW, screenH);
                            resetScreenCounter = 30;
                        }
                    }
                    if (player_score>=max_score){
                        gameOver=true;
                        resetScreenCounter=250;
                    }
                } else {
                    // The ball landed on the player's half, so the opponent scores and the next
                    // serve starts on the right, with the AI slime moving left at full speed.
                    opponent_score++;
                    hotStreak=0;
                    coldStreak++;
                    if(opponent_score>=max_score){
                        gameOver=true;
                        resetScreenCounter=120;
                    } else {
                        onSizeChanged(screenW,screenH,screenW,screenH);
                        ballX=screenW*3/4;
                        slimerdx=-10;
                        resetScreenCounter=30;
                    }
                    if (multiPlayer){
                        //Reverse coordinates
                        broadcast.putExtra("message",(1-(slime_L_X/screenW))+";"+(slime_L_Y/screenW)+";"+(1-(ballX/screenW))+";"+(ballY/screenW)+";"+(-balldX)+";"+balldY+";"+"!"+opponent_score);
                        // Tells the other device about the point; it reads the trailing character
                        // after '!' as its own score, so a third opponent point appends "!3".
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcast);
                    }
                }
                resetScreen=false;
            }
        }

        // Unit vectors from each slime toward the ball, used below to shift the pupils ballW/6
        // pixels toward it.
        double delx=ballX-slime_L_X;
        double dely=ballY-slime_L_Y;
        double mag= Math.sqrt(delx*delx+dely*dely);
        delx=delx/mag;
        dely=dely/mag;

        double delxR=ballX-slimerx;
        double delyR=ballY-slimery;
        double magR= Math.sqrt(delxR*delxR+delyR*delyR);
        delxR=delxR/magR;
        delyR=delyR/magR;

        //background;
        Paint background = new Paint();
        background.setColor(Color.parseColor("#00A2E8"));
        background.setStyle(Paint.Style.FILL);
        canvas.drawRect(0,0,screenW,(float)(screenH-groundHeight),background);

        // Confetti shows only after a local win. Each piece is rotated about its own top-left
        // corner, then falls 0 to 6 reference pixels and drifts up to 2 sideways per frame.
        if(gameOver && player_score>=max_score){
            Paint confetti=new Paint();
            confetti.setStyle(Paint.Style.FILL);
            canvas.save();
            for(int i = 1; i<confettinum; i++){
                canvas.save();
                canvas.rotate(confettirotate[i],confettix[i],(int)confettiy[i]);
                confetti.setColor(Color.parseColor(confettiColors[i]));
                canvas.drawRect(confettix[i],(int)confettiy[i],confettix[i]+screenW/100,(int)(confettiy[i]+screenW/50),confetti);
                confettiy[i]=confettiy[i]+6*Math.random()*screenW/1920;
                confettix[i]=confettix[i]+(int)(4*(Math.random()-.5)*screenW/1920);
                confettirotate[i]=confettirotate[i]+confettirotatespeed[i];
                canvas.restore();
            }
            canvas.restore();
        }

        //ground;
        Paint groundRect = new Paint();
        groundRect.setColor(Color.parseColor("#22b14c"));
        groundRect.setStyle(Paint.Style.FILL);
        canvas.drawRect(0,(float)(screenH-groundHeight),screenW,screenH,groundRect);


        //text
        //+ disconnect;
        Paint text = new Paint();
        text.setColor(Color.BLACK);
        text.setTextSize((float)(0.02*screenW));
        text.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawText(user_name, scorecounter.getWidth(),2*text.getTextSize(),text);
        if(multiPlayer){
            // Overwrites the label slot for the current AI_level with the opponent's name, so the
            // right-hand label shows it.
            computerName[AI_level-1]=opponent_name;
        }
        canvas.drawText(computerName[AI_level-1],screenW - scorecounter.getWidth() - text.measureText(computerName[AI_level-1]), 2*text.getTextSize(), text);
        text.setTextSize((float)(0.04*screenW));
        if(opponent_quit){
            String disconnect= "Opponent has disconnected.";
            canvas.drawText(disconnect,(screenW-text.measureText(disconnect))/2, 5*text.getTextSize(), text);
        }
        //synch code
        if(synch){
            // The banner shows while synchtimer counts from 100 down to 0, about 101 frames, after
            // which both the flag and the timer reset.
            String sync= "Resynchronizing. No point.";
            canvas.drawText(sync,(screenW-text.measureText(sync))/2, 5*text.getTextSize(), text);
            if(synchtimer==0){
                synch=false;
                synchtimer=100;
            }
        }
        if(synchtimer>0 && synch){
            synchtimer--;
        }
        //</TEXT>

        //<IMAGE>
        canvas.drawBitmap(ball, (int)(ballX-ballW/2), (int)(ballY-ballH/2) , null );
        // The corner buttons are only drawn; onTouchEvent steers by touch position and does not
        // test these areas.
        canvas.drawBitmap(left_button, 0, (screenH-left_button.getHeight()), null );
        canvas.drawBitmap(right_button, (screenW-right_button.getWidth()), (screenH-right_button.getHeight()), null);

        // Offsetting by size puts each slime's base centre at its coordinates, matching the
        // collision maths.
        canvas.drawBitmap(slime_left, (int)(slime_L_X-size), (int)(slime_L_Y-size), null );
        canvas.drawBitmap(slime_right, (int)(slimerx-size), (int)(slimery-size), null );


        canvas.drawBitmap(wall,(int)(screenW/2-wallW/2),(int)(screenH-wallH- groundHeight), null );


        // Draws empty pips for max_score points on each side, filled left to right for the player
        // and right to left for the opponent.
        for(int i=1;i<=max_score;i++) {
            canvas.drawBitmap(scorecounter, scorecounter.getWidth() * i, (int) (screenW * (0.05)), null);
            canvas.drawBitmap(scorecounter, screenW - scorecounter.getWidth()*(i+1), (int) (screenW * (0.05)), null);
        }

        for(int i=1;i<=player_score;i++) {
            canvas.drawBitmap(score, scorecounter.getWidth() * i, (int) (screenW * (0.05)), null);
        }
        for(int i=1;i<=opponent_score;i++) {
            canvas.drawBitmap(score, screenW - scorecounter.getWidth()*(i+1), (int) (screenW * (0.05)), null);
        }
        //draw smiles
        if (hotStreak>=3) {
            canvas.drawBitmap(smile_left, (int) (slime_L_X - size), (int) (slime_L_Y - size), null);
        }
        if(coldStreak>=3){
            canvas.drawBitmap(smile_right,(int)(slimerx-size), (int)(slimery-size),null);
        }
        canvas.drawBitmap(eye, (int)(slime_L_X+0.44*size+(ballW/6)*delx), (int)(slime_L_Y-0.71*size+(ballW/6)*dely), null);
        canvas.drawBitmap(eye, (int)(slimerx-0.65*size+(ballW/6)*delxR), (int)(slimery-0.71*size+(ballW/6)*delyR), null);
        //</IMAGE>
        //synch>
        if(desync==0&&opponent_number>your_number&&multiPlayer){
            onSizeChanged(screenW,screenH,screenW,screenH);
            ballX=screenW*1/4;
            balldY=0;
            balldX=0;
            broadcast.putExtra("message",(1-(slime_L_X/screenW))+";"+(slime_L_Y/screenW)+";"+(1-(ballX/screenW))+";"+(ballY/screenW)+";"+(-balldX)+";"+balldY+";"+"[");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcast);
            synch=true;
        }
        //</synch>
        desync--;
        //Framerate control
        long temptime=System.currentTimeMillis();
        // Sleeps so frames are at least 15 ms apart, capping the loop near 66 frames per second.
        // Countdowns are in frames, so the 250-frame game-over wait lasts at least 3.75 s.
        if(systemtime+15>temptime) {
            SystemClock.sleep((long) (systemtime + 15 - temptime));
        }
        // The time is taken after the sleep, so the next frame is measured from this point.
        systemtime=System.currentTimeMillis();
        //Ready to redraw on next cycle
        invalidate();
    }
}
