/*
 * Shows a caller-supplied content view in an overlay window, paired with a larger cover window
 * (FloaterCoverView) centered on the same point, which adds INSET pixels on every side and carries
 * edge handles, an icon and a snapshot. The constructor builds both sets of window params and
 * inflates the views; attach adds both windows, moves the content view in, wires five
 * FloaterTouchListener instances and snaps the pair to an edge; detach removes them. Dragging,
 * pinch scaling, edge taps and configuration changes all edit the shared windowParams and
 * coverParams, push them through updateWindowLayout, and then call snapToEdge. snapToEdge animates
 * the pair toward a screen border and can park the content window off screen behind the cover.
 */
package com.mivaria.operate.impl.floater;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.Size;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class FloaterContainer extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Margin in pixels between the cover window and the content window on each side. Every preset
     * below already adds 2*INSET, so the presets are cover sizes and the content window is each
     * preset minus 2*INSET on each axis.
     */
    public static final int INSET = DLLRes.dip2px(40);

    /**
     * Cover presets: small, medium and large bound pinch resizing when expanded is true, and
     * compact and full bound it when it is false. For example, smallMinWidth is dip2px(90) plus
     * twice INSET.
     */
    public static final int smallMinWidth=DLLRes.dip2px(90)+2*INSET;

    public static final int smallMinHeight =DLLRes.dip2px(180)+2*INSET;

    public static final int mediumMinWidth =DLLRes.dip2px(144)+2*INSET;

    public static final int mediumMinHeight =DLLRes.dip2px(305)+2*INSET;

    public static final int largeMinWidth =DLLRes.dip2px(198)+2*INSET;

    public static final int largeMinHeight =DLLRes.dip2px(430)+2*INSET;
    public static final int compactMinWidth=DLLRes.dip2px(196)+2*INSET;

    public static final int compactMinHeight =DLLRes.dip2px(90)+2*INSET;

    public static final int fullMinWidth =DLLRes.dip2px(348)+2*INSET;

    public static final int fullMinHeight =DLLRes.dip2px(161)+2*INSET;

    /**
     * computeSize interpolates between these sizes, and initParams starts the cover at smallSize
     * when expanded is true and at compactSize otherwise.
     */
    public final Size smallSize=new Size(smallMinWidth,smallMinHeight);
    public final Size mediumSize=new Size(mediumMinWidth,mediumMinHeight);
    public final Size largeSize=new Size(largeMinWidth,largeMinHeight);

    public final Size compactSize=new Size(compactMinWidth,compactMinHeight);
    public final Size fullSize=new Size(fullMinWidth,fullMinHeight);
    /**
     * Picks the size family in initParams and computeSize, so it must be set before setup runs.
     */
    public final boolean expanded;
    /**
     * Receives the full-screen, close and resize notifications.
     */
    public final OnOperateClickListener listener;

    public WindowManager windowManager;

    /**
     * Second overlay window, added with coverParams. It stays GONE during normal display and is
     * shown when snapToEdge parks the content off screen or a pinch begins.
     */
    public FloaterCoverView cover;

    public FrameLayout contentContainer;

    /**
     * Center drag handle; attach gives it the same CENTER listener as the cover's center.
     */
    public View touchArea;

    /**
     * Holds the full-screen and close buttons; resetHideTimer shows it and hideRunnable hides it
     * three seconds later.
     */
    public RelativeLayout operateLayout;

    /**
     * With CENTER gravity, x and y are offsets of each window's center from the screen center.
     * Every move writes the same x and y into both params, so the two windows keep a common
     * center.
     */
    public WindowManager.LayoutParams windowParams;
    public WindowManager.LayoutParams coverParams;

    public View contentView;

    /**
     * The current snap animation. snapToEdge cancels and replaces it, and each edge-tap handler
     * cancels it before starting its own animator.
     */
    public AnimatorSet animatorSet=new AnimatorSet();

    /**
     * Scratch list that snapToEdge clears and refills on every call.
     */
    public final List<Animator> animators=new ArrayList<>();
    /**
     * Length in milliseconds of every position animation.
     */
    public final int duration=100;

    public MyScaleGestureDetector scaleDetector;

    public GestureDetector gestureDetector;

    /**
     * True only between onScaleBegin and onScaleEnd.
     */
    public boolean scaling;

    public final Runnable hideRunnable=this::hideOperate;

    /**
     * Set in onScaleBegin and cleared only on the next ACTION_DOWN, so a finger left down after a
     * pinch cannot start a drag.
     */
    public boolean scaleActive=false;


    /**
     * expanded is assigned before setup because initParams reads it to choose the starting size.
     */
    public FloaterContainer(Application context,boolean expanded,OnOperateClickListener listener) {
        super(context);
        this.expanded=expanded;
        this.listener=listener;
        setup(context);
    }

    /**
     * Params come first because initParams creates windowManager and sizes the windows; initViews
     * only builds the view tree.
     */
    public final void setup(Application context) {
        initParams(context);
        initViews(context);
    }

    /**
     * Inflates the layout into this FrameLayout through the DLLImplApk inflater, then looks up
     * child views by the ids the layout resource defines.
     */
    public final void initViews(Application context) {
        LayoutInflater layoutInflator= DLLImplApk.singleton().getLayoutInflator(context);
        View view = layoutInflator.inflate(Res.layout("thee_ope_floater_view"), this, true);
        cover=new FloaterCoverView(context);
        contentContainer=view.findViewById(Res.id("thee_ope_fl_container"));
        touchArea=view.findViewById(Res.id("thee_ope_touch_area"));
        operateLayout=view.findViewById(Res.id("thee_ope_rl_operate"));
        ImageView fullScreen=view.findViewById(Res.id("thee_ope_iv_full_screen"));
        ImageView close=view.findViewById(Res.id("thee_ope_iv_close"));

        // Full screen hides both windows but leaves them attached, then notifies the listener and
        // hides the controls.
        fullScreen.setOnClickListener(v->{
            setVisibility(GONE);
            if(cover!=null){
                cover.setVisibility(GONE);
            }
            listener.onFullScreenClick();
            hideOperate();
        });
        close.setOnClickListener(v->{
            listener.onCloseClick();
        });
        // The cover icon is the host application's icon resource, loaded with the deprecated
        // getDrawable overload, hence the suppression.
        @SuppressWarnings("deprecation")
        Drawable drawable=getResources().getDrawable(context.getApplicationInfo().icon);
        cover.setIcon(drawable);

        this.scaleDetector =new MyScaleGestureDetector(context,this);
        // Used only by the CENTER listener: a single tap on the center area shows the controls
        // again and restarts the three-second timer.
        this.gestureDetector =new GestureDetector(context,new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                resetHideTimer();
                return super.onSingleTapUp(e);
            }
        });
    }

    public final void hideOperate() {
        // operateLayout is null until initViews has finished.
        if(operateLayout!=null){
            operateLayout.setVisibility(GONE);
        }
    }

    /**
     * Exposes the MotionEvent being processed so onScale can read the pointer count. currentEvent
     * is non-null only while onTouchEvent runs, which is when the listener callbacks fire.
     */
    public static class MyScaleGestureDetector extends ScaleGestureDetector{
        public MotionEvent currentEvent;
        public MyScaleGestureDetector(Context context, OnScaleGestureListener listener) {
            super(context, listener);
            try {
                // Uses reflection to write 1 into the superclass's private mMinSpan field. If that
                // fails, the error goes to ExceptionHandlerDelegate and the platform default
                // stays.
                Field mMinSpan = Objects.requireNonNull(getClass().getSuperclass()).getDeclaredField("mMinSpan");
                mMinSpan.setAccessible(true);
                mMinSpan.set(this,1);
            } catch (Throwable e) {
                ExceptionHandlerDelegate.handle(e);
            }
        }

         public MotionEvent getCurrentEvent(){
            return currentEvent;
         }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
           this.currentEvent=event;
           boolean onTouchEvent=super.onTouchEvent(event);
           // Cleared after dispatch so no event is kept beyond the call that delivered it.
           this.currentEvent=null;
            return onTouchEvent;
        }
    }

    /**
     * Rotations 0 and 180 of the default display count as portrait; 90 and 270 count as landscape.
     */
    public final boolean isPortrait(){
        Display defaultDisplay = windowManager.getDefaultDisplay();
        int rotation = defaultDisplay.getRotation();
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
    }

    /**
     * In snapToEdge's frame this is the vertical span: the larger DLLRes dimension in portrait and
     * the smaller in landscape. If DLLRes reports 1080 and 2400, it returns 2400 in portrait and
     * 1080 in landscape.
     */
    public final int getLongSide(){
        int screenWidth = DLLRes.screenWidth();
        int screenHeight = DLLRes.screenHeight();
        return isPortrait()?Math.max(screenWidth,screenHeight):Math.min(screenWidth,screenHeight);
    }

    /**
     * Mirror of getLongSide and used as the horizontal span: 1080 in portrait and 2400 in
     * landscape for the same screen values.
     */
    public final int getShortSide(){
        int screenWidth = DLLRes.screenWidth();
        int screenHeight = DLLRes.screenHeight();
        return isPortrait()?Math.min(screenWidth,screenHeight):Math.max(screenWidth,screenHeight);
    }

    /**
     * Returns the overlay window params rather than the FrameLayout params, so anything reading
     * this view's layout params gets windowParams.
     */
    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        return windowParams;
    }

    public final void initParams(Context context) {
        windowParams =new WindowManager.LayoutParams();
        coverParams =new WindowManager.LayoutParams();
        addPrivateFlag(windowParams);
        addPrivateFlag(coverParams);
        // Overlay window type on API 26 and later, system-alert type below that; both require the
        // overlay permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams.type= WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            windowParams.type=WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // FLAG_LAYOUT_NO_LIMITS lets the windows extend past the screen, which snapToEdge needs
        // when it pushes the cover margin or the whole content window beyond a border.
        windowParams.flags= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE| //不可以获取焦点
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                ;

        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.gravity = Gravity.CENTER;


        // The cover inherits type, flags, format and gravity from windowParams before getting its
        // own size.
        coverParams.copyFrom(windowParams);

        if(expanded){
            coverParams.width = smallSize.getWidth();
            coverParams.height = smallSize.getHeight();
        }else{
            coverParams.width = compactSize.getWidth();
            coverParams.height = compactSize.getHeight();
        }

        // The content window is the cover shrunk by INSET on each side: a cover width of 400 with
        // INSET 100 gives a window width of 200.
        windowParams.width=coverParams.width-2*INSET;
        windowParams.height=coverParams.height-2*INSET;

        // isPortrait and every add, update and remove call depend on this being set.
        windowManager=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }


    /**
     * hidden affects only this view's visibility; the cover always starts GONE.
     */
    public void attach(View design, boolean hidden) {
        if (hidden) {
            this.setVisibility(GONE);
        } else {
            this.setVisibility(VISIBLE);
        }
        // Detaches this view from any ViewGroup parent before it is handed to the window manager.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if(cover!=null){
            cover.setVisibility(View.GONE);
        }

        // The content window is added first and the cover second, and both use their own params.
        windowManager.addView(this, windowParams);
        windowManager.addView(cover, coverParams);

        this.contentView =design;

        // Takes the content view from its current parent, clears it out of contentContainer,
        // checks the parent once more, then adds it filling the container. detach does not put it
        // back in its original parent.
        if (contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        contentContainer.removeView(contentView);

        ViewParent thParent=contentView.getParent();
        if(thParent instanceof ViewGroup){
            ViewGroup tmpParent= (ViewGroup) thParent;
            tmpParent.removeView(contentView);
        }

        contentContainer.addView(contentView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        // Each listener keeps its own drag coordinates and tap detectors; the CENTER instance is
        // shared by touchArea and the cover center.
        FloaterTouchListener centerTouchListener=new FloaterTouchListener(FloaterTouchListener.CENTER);
        FloaterTouchListener leftTouchListener=new FloaterTouchListener(FloaterTouchListener.LEFT);
        FloaterTouchListener rightTouchListener=new FloaterTouchListener(FloaterTouchListener.RIGHT);
        FloaterTouchListener bottomTouchListener=new FloaterTouchListener(FloaterTouchListener.BOTTOM);
        FloaterTouchListener topTouchListener=new FloaterTouchListener(FloaterTouchListener.TOP);
        touchArea.setOnTouchListener(centerTouchListener);
        cover.setCenterTouchListener(centerTouchListener);
        cover.setLeftTouchListener(leftTouchListener);
        cover.setBottomTouchListener(bottomTouchListener);
        cover.setRightTouchListener(rightTouchListener);
        cover.setTopTouchListener(topTouchListener);

        // Shows the controls, requests a first snapshot for the cover and snaps the new window
        // from its default position of x = y = 0 at the screen center.
        resetHideTimer();
        captureContent(finished -> {
            if(finished.data()!=null){
                cover.setSnapshot(finished.data());
            }
        });

        snapToEdge();

        AlLog.e("[GT] Floater position x:"+coverParams.x+",y:"+coverParams.y);
    }

    public final void resetHideTimer() {
        // Any pending hide is removed first, so repeated taps leave exactly one hide scheduled
        // 3000 ms later.
        removeCallbacks(hideRunnable);
        if(operateLayout!=null){
            operateLayout.setVisibility(VISIBLE);
        }
        postDelayed(hideRunnable,3*1000) ;
    }

    /**
     * All three removals share one try block, so if the first removal throws, the later ones in
     * the block are skipped. The field reset, control hiding and timer cancel below still run.
     */
    public void detach() {
        try {
            windowManager.removeView(this);
            windowManager.removeView(cover);
            contentContainer.removeView(contentView);
        } catch (Throwable e) {
            ExceptionHandlerDelegate.handle(e);
        }
        contentView = null;
        hideOperate();
        removeCallbacks(hideRunnable);
    }


    /**
     * Scales the cover width by scaleFactor, nudges it one pixel in the scale direction, clamps it
     * to the family's min and max widths, and derives the height linearly from the min-to-max
     * line. Example: min 300x600, max 500x1000, wQuotient 400, factor 1.1 gives 400*1.1+1 = 441
     * and height (141/200)*400+600 = 882. A factor of exactly 1 takes the -1 branch, so the width
     * shrinks by one pixel before clamping.
     */
    public final Size computeSize(float wQuotient,float scaleFactor) {
        Size minSize = compactSize;
        Size maxSize = fullSize;
        if(expanded){
            minSize = smallSize;
            maxSize = largeSize;
            int longSide = getLongSide();
            // In expanded mode, large is the maximum only while its height is below the current
            // vertical span; otherwise medium is the maximum.
            maxSize = maxSize.getHeight()>=longSide?mediumSize:maxSize;
        }

        int widthDistance = maxSize.getWidth() - minSize.getWidth();
        int heightDistance = maxSize.getHeight() - minSize.getHeight();
        int newWidth=(int)(wQuotient*scaleFactor+(scaleFactor>1?1:-1));
        if(newWidth>maxSize.getWidth()){
            newWidth=maxSize.getWidth();
        }else if(newWidth<minSize.getWidth()){
            newWidth=minSize.getWidth();
        }
        int newHeight=(int)((newWidth-minSize.getWidth())/(float)widthDistance*heightDistance+minSize.getHeight());
        return new Size(newWidth,newHeight);
    }

    /**
     * Delivers a bitmap of the content view through bitmapCallback, either later via PixelCopy for
     * surface-backed content or immediately via drawing.
     */
    public void captureContent(AlListener<Bitmap> bitmapCallback) {
        try {
            // Bitmap.createBitmap throws for a zero width or height, for example before layout.
            // The catch passes that to ExceptionHandlerDelegate and the callback never runs.
            Bitmap bitmap=Bitmap.createBitmap(contentView.getWidth(),contentView.getHeight(), Bitmap.Config.ARGB_8888);
            // Surface-backed content cannot be captured with View.draw, so this branch uses
            // PixelCopy, which needs API 24. Below 24 no callback is made.
            if(contentView instanceof SurfaceView ||"com.unity3d.player.UnityPlayer".equals(contentView.getClass().getName())){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if(contentView instanceof SurfaceView){
                        SurfaceView unityPlayer = (SurfaceView)contentView;
                        Surface surface=unityPlayer.getHolder().getSurface();
                        // The copy is requested only for a valid surface, and the callback runs
                        // only on SUCCESS. new Handler() binds to the calling thread's Looper.
                        if(surface.isValid()){
                            PixelCopy.request(unityPlayer, bitmap, (i) -> {
                                if(i==PixelCopy.SUCCESS){
                                    bitmapCallback.onFinished(new AlResult<>(0,true,"",bitmap));
                                }
                            }, new Handler());
                        }
                    }else{
                        // For the named class, the view is treated as a FrameLayout whose first
                        // child is the SurfaceView to copy.
                        FrameLayout frameLayout=(FrameLayout)contentView;
                        SurfaceView unityPlayer = (SurfaceView)frameLayout.getChildAt(0);
                        Surface surface=unityPlayer.getHolder().getSurface();
                        if(surface.isValid()){
                            PixelCopy.request(unityPlayer, bitmap, (i) -> {
                                if(i==PixelCopy.SUCCESS){
                                    bitmapCallback.onFinished(new AlResult<>(0,true,"",bitmap));
                                }
                            }, new Handler());
                        }
                    }
                }
            }else{
                // Ordinary views are drawn synchronously, so the callback runs before
                // captureContent returns.
                Canvas canvas=new Canvas();
                canvas.setBitmap(bitmap);
                contentView.draw(canvas);
                bitmapCallback.onFinished(new AlResult<>(0,true,"",bitmap));
            }
        } catch (Throwable e) {
            ExceptionHandlerDelegate.handle(e);
        }
    }

    /**
     * Forwards a touch event to the content view; nothing happens after detach has cleared
     * contentView.
     */
    public void dispatchContentTouchEvent(MotionEvent event) {
        View content = this.contentView;
        if(content!=null){
            content.dispatchTouchEvent(event);
        }
    }

    /**
     * Chooses a target center from where the cover sits relative to the screen borders, decides
     * whether the content window should be parked off screen, then animates both windows there and
     * toggles cover and content visibility.
     */
    public final void snapToEdge(){
        // Clears all four side states before deciding; at most one hideTo call is made below.
        if(cover!=null){
            cover.setVisibility(GONE);
            cover.resetRight();
            cover.resetBottom();
            cover.resetLeft();
            cover.resetTop();
        }
        int shortSide = getShortSide();
        int longSide = getLongSide();
        // The portrait and landscape arrays hold identical values: the frame is centered on the
        // screen, horizontal half-span shortSide/2, vertical half-span longSide/2.
        float[] widthPort=new float[]{-shortSide/2f,shortSide/2f};
        float[] heightPort=new float[]{-longSide/2f,longSide/2f};
        float[] widthLandscape=new float[]{-shortSide/2f,shortSide/2f};
        float[] heightLandscape=new float[]{-longSide/2f,longSide/2f};

        //参考坐标轴 中心(0,0) 左上(-shortSide/2,-longSide/2) 右下(shortSide/2,longSide/2)
        //cover坐标
        float left = coverParams.x-coverParams.width/2f;
        float right = coverParams.x+coverParams.width/2f;
        float top = coverParams.y-coverParams.height/2f;
        float bottom = coverParams.y+coverParams.height/2f;


        //默认靠左边缘
        int destX = -shortSide/2+coverParams.width/2-INSET;
        // destY defaults to the current y. Default destX example: shortSide 1080, cover width 400,
        // INSET 100 gives -540+200-100 = -440, so the cover's left is -640 and the content's left
        // is -540, flush with the border.
        int destY = coverParams.y;
        //inner 坐标
        float innerLeft=left+INSET;
        float innerRight=right-INSET;
        float innerTop=top+INSET;
        float innerBottom=bottom-INSET;


        // innerWidth and innerHeight equal the content window size, and the inner bounds above are
        // its edges.
        float innerWidth=coverParams.width - 2 * INSET;
        float innerHeight=coverParams.height - 2 * INSET;

        // hide stays true only on branches that call a hideTo method, which happens on API 24 and
        // later; every other branch sets it false.
        boolean hide=true;
        // In landscape the x axis only snaps to an edge or stays put, while the y axis can also
        // park the content off screen.
        if(!isPortrait()) {
            AlLog.e("[GT] Floater landScreen");
            //横屏边缘、半隐檬层交界处坐标
            float borderLeft=widthLandscape[0];
            float borderRight=widthLandscape[1];
            float borderTop=heightLandscape[0];
            float borderBottom=heightLandscape[1];
            //靠左，x轴方向完全显示
            if(innerLeft<=borderLeft) {
                AlLog.e("[GT] Floater left edge");
            }else if(innerRight>=borderRight){
                // Puts the content's right on the border: borderRight 1200 and innerWidth 200 give
                // destX 1100.
                destX = (int) (borderRight-innerWidth/2);
                AlLog.e("[GT] Floater right edge");
            }else{
                destX = coverParams.x;
            }

            // The content's top is past the border by less than half its height, so it is pulled
            // down until its top meets the border; the cast truncates the result.
            if(innerTop<=borderTop && innerTop>borderTop-innerHeight/2){//边缘显示
                destY=(int) (borderTop+coverParams.height/2f)-INSET;
                AlLog.e("[GT] Floater top edge");
                hide=false;
            } else if(innerTop<=borderTop-innerHeight/2){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    destY=(int)(borderTop-innerHeight/2);
                    cover.hideToTop();
                    captureContent(finished -> {
                        if(finished.data()!=null){
                            cover.setSnapshot(finished.data());
                        }
                    });
                }else{
                    destY=(int) (borderTop+coverParams.height/2f)-INSET;
                    hide=false;
                }
                AlLog.e("[GT] Floater top hide");
            }else if(innerBottom>=borderBottom && innerBottom<borderBottom+innerHeight/2) {
                destY = (int) (borderBottom - coverParams.height / 2f)+INSET;
                AlLog.e("[GT] Floater bottom edge");
                hide=false;
            }else if(innerBottom>=borderBottom+innerHeight/2){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // borderBottom - height/2 + INSET + innerHeight works out to borderBottom +
                    // innerHeight/2, so the content's top lands on the bottom border.
                    destY = (int) (borderBottom - coverParams.height / 2f)+INSET+(int)innerHeight;
                    cover.hideToBottom();
                    captureContent(finished -> {
                        if(finished.data()!=null){
                            cover.setSnapshot(finished.data());
                        }
                    });
                }else{
                    destY = (int) (borderBottom - coverParams.height / 2f)+INSET;
                    hide=false;
                }
                AlLog.e("[GT] Floater bottom hide");
            }else{
                hide=false;
            }
            cover.layoutLandscape();
        }else{
            AlLog.e("[GT] Floater portScreen");
            //竖屏边缘、半隐檬层交界处坐标
            float borderLeft=widthPort[0];
            float borderRight=widthPort[1];
            float borderTop=heightPort[0];
            float borderBottom=heightPort[1];
            //靠左，x轴方向完全显示
            if(innerLeft<=borderLeft && innerLeft>borderLeft-innerWidth/2) {
                AlLog.e("[GT] Floater left edge");
                hide=false;
            }else if(innerLeft<=-1*innerWidth/2-borderRight) {
                //x轴方向完全隐藏
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Moves the center from borderLeft + innerWidth/2 to borderLeft -
                    // innerWidth/2, so the content's right lands on the left border. Below API 24
                    // the default left-edge position is kept.
                    destX -= innerWidth;
                    cover.hideToLeft();
                    captureContent(finished -> {
                        if(finished.data()!=null){
                            cover.setSnapshot(finished.data());
                        }
                    });
                }else{
                    hide=false;
                }
                AlLog.e("[GT] Floater left hide");
            }else if(innerRight>=borderRight && innerRight<borderRight+innerWidth/2){//边缘显示
                destX=(int) (borderRight-innerWidth/2);
                AlLog.e("[GT] Floater right edge");
                hide=false;
            }else if(innerRight>=borderRight+coverParams.width/2f-INSET){
                //x轴方向完全隐藏
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The center goes to borderRight + innerWidth/2, so the content's left lies on
                    // the right border.
                    destX=(int)(borderRight-innerWidth/2+innerWidth);
                    cover.hideToRight();
                    captureContent(finished -> {
                        if(finished.data()!=null){
                            cover.setSnapshot(finished.data());
                        }
                    });
                }else{
                    destX=(int)(borderRight-innerWidth/2);
                    hide=false;
                }
                AlLog.e("[GT] Floater right hide");
            }else{
                hide=false;
                // Between the borders x is unchanged and the content stays visible.
                destX=coverParams.x;
            }

            // Vertical clamp only: a content top above the border or a bottom below it is brought
            // back to that border; otherwise destY keeps the current y.
            if(innerTop<=borderTop){
                destY=(int) (borderTop+coverParams.height/2f)-INSET;
                AlLog.e("[GT] Floater top hide");
            }else if(innerBottom>=borderBottom){
                destY = (int) (borderBottom - coverParams.height / 2f)+INSET;
                AlLog.e("[GT] Floater bottom hide");
            }
            cover.layoutPortrait();
        }


        // A final copy of hide, so the lambdas can capture it.
        boolean finalHide = hide;
        // The running snap is cancelled, so two animations never write the params at once.
        animatorSet.cancel();
        animatorSet =new AnimatorSet();
        animators.clear();
        if(coverParams.x!=destX){
            ValueAnimator xAnimator = ValueAnimator.ofInt(coverParams.x, destX);
            xAnimator.setDuration(duration);//设置动画的播放时长
            // Each frame writes x into windowParams and copies both coordinates to coverParams
            // before pushing them. When the content is being parked, the cover becomes visible
            // from the first frame.
            xAnimator.addUpdateListener(animation -> {
                windowParams.x = (Integer) animation.getAnimatedValue();
                coverParams.x=windowParams.x;
                coverParams.y=windowParams.y;
                updateWindowLayout();
                if(finalHide && cover!=null) {
                    cover.setVisibility(VISIBLE);
                }
            });
            animators.add(xAnimator);
        }

        if(coverParams.y!=destY){
            // Same as the x animator, but for y; both run together when both axes change.
            ValueAnimator yAnimator = ValueAnimator.ofInt(coverParams.y,destY);
            yAnimator.setDuration(duration);//设置动画的播放时长
            yAnimator.addUpdateListener(animation -> {
                windowParams.y = (Integer) animation.getAnimatedValue();
                coverParams.y=windowParams.y;
                coverParams.x=windowParams.x;
                updateWindowLayout();
                if(finalHide && cover!=null) {
                    cover.setVisibility(VISIBLE);
                }

            });
            animators.add(yAnimator);
        }

        // No animator is created when the target equals the current position on both axes.
        if(!animators.isEmpty()){
            animatorSet.playTogether(animators);
            animatorSet.start();
        }
        // Pushes the current params at once, so the layout applies even when nothing animates.
        updateWindowLayout();
        // Not parking: the content is shown, this window is opaque and the cover is GONE.
        if(!hide && cover!=null && contentView!=null){
            contentView.setVisibility(VISIBLE);
            setAlpha(1f);
            cover.setVisibility(GONE);
        }
        // Parking with no movement: no update listener would show the cover, so this block shows
        // it, makes this window transparent and hides the content.
        if(coverParams.y==destY && coverParams.x==destX && hide && cover!=null && contentView!=null){
            cover.setVisibility(VISIBLE);
            setAlpha(0f);
            contentView.setVisibility(GONE);
        }
    }
    /**
     * Applies both params. Errors such as a view not attached to the window manager go to
     * ExceptionHandlerDelegate.
     */
    public final void updateWindowLayout(){
        try {
            windowManager.updateViewLayout(this,windowParams);
            windowManager.updateViewLayout(cover,coverParams);
        } catch (Throwable e) {
            ExceptionHandlerDelegate.handle(e);
        }
    }

    public Point getContentSize(){
        // The window size less dip2px(4) on each side: a window width of 500 with dip2px(4) = 12
        // gives 476.
        return new Point(windowParams.width- 2*DLLRes.dip2px(4),windowParams.height- 2*DLLRes.dip2px(4));
    }

    //通过反射追加私有标志位
    public final void addPrivateFlag(WindowManager.LayoutParams param) {
        // Class.getField finds only public fields. The value read is ORed with a fixed bit and
        // written back; if the field is missing, the exception goes to ExceptionHandlerDelegate
        // and the params stay unchanged.
        try {
            //noinspection JavaReflectionMemberAccess,ConfusingArgumentToVarargsMethod,ConfusingArgumentToVarargsMethod,ConfusingArgumentToVarargsMethod,ConfusingArgumentToVarargsMethod
            Object value = param.getClass().getField("privateFlags").get(param);
            if (null != value) {
                int privateFlags = (int) value;
                @SuppressWarnings("JavaReflectionMemberAccess")
                final Field privateFlagsField = param.getClass().getField("privateFlags");
                //noinspection JavaReflectionMemberAccess,ConfusingArgumentToVarargsMethod,ConfusingArgumentToVarargsMethod,ConfusingArgumentToVarargsMethod,ConfusingArgumentToVarargsMethod
                privateFlagsField.set(param, privateFlags | 0x00000040);
            }
        } catch (Throwable e) {
            ExceptionHandlerDelegate.handle(e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Size size = computeSize(coverParams.width,1f);
        coverParams.width = size.getWidth();
        coverParams.height = size.getHeight();

        windowParams.width = size.getWidth() - 2 * INSET;
        windowParams.height = size.getHeight() - 2 * INSET;

        updateWindowLayout();
        snapToEdge();

    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        MyScaleGestureDetector s=(MyScaleGestureDetector)detector;
        MotionEvent currentEvent = s.getCurrentEvent();
        if(currentEvent.getPointerCount()<2){
            return true;
        }
        Size size = computeSize(coverParams.width,detector.getScaleFactor());
        coverParams.width = size.getWidth();
        coverParams.height = size.getHeight();

        windowParams.width = size.getWidth() - 2 * INSET;
        windowParams.height = size.getHeight() - 2 * INSET;
        updateWindowLayout();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        scaleActive=true;
        scaling = true;
        captureContent((bitmap)->{
            if(bitmap.data()!=null) {
                cover.setSnapshot(bitmap.data());
                if (cover != null && contentView != null) {
                    cover.setVisibility(VISIBLE);
                    this.setAlpha(0f);
                    contentView.setVisibility(GONE);
                }
            }
        });
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        scaling = false;
        snapToEdge();
       listener.onResized();
    }


    /**
     * One listener per handle; position selects which tap detector sees events. Every instance
     * shares the outer params, scaleDetector and animatorSet.
     */
    public class FloaterTouchListener implements OnTouchListener {
        public static final int CENTER=0;
        public static final int LEFT=1;
        public static final int RIGHT=2;
        public static final int BOTTOM=3;
        public static final int TOP=4;
        public final int position;
        public FloaterTouchListener(int position) {
            this.position=position;
        }

        /**
         * A tap animates x to shortSide/2 - width/2, where the window's right meets the right
         * border: shortSide 1080 and width 300 give 390. It then snaps. This animator is separate
         * from animatorSet.
         */
        public final GestureDetector leftTapDetector =new GestureDetector(getContext(),new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int[] leftPort = new int[]{windowParams.x, (int) (getShortSide() / 2f - windowParams.width / 2f)};
                animatorSet.cancel();
                ValueAnimator xAnimator = ValueAnimator.ofInt(leftPort);
                xAnimator.setDuration(duration);//设置动画的播放时长
                xAnimator.addUpdateListener(animation -> {
                    windowParams.x = (Integer) animation.getAnimatedValue();
                    coverParams.x = windowParams.x;
                    updateWindowLayout();
                    if(cover!=null){
                        cover.setVisibility(GONE);
                        cover.hideToRight();
                    }
                });
                xAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        snapToEdge();
                    }
                });
                xAnimator.start();
                return super.onSingleTapUp(e);
            }
        });
        /**
         * A tap animates x to -shortSide/2 + width/2, where the window's left meets the left
         * border, hiding the cover and resetting its left state each frame.
         */
        public final GestureDetector rightTapDetector =new GestureDetector(getContext(),new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int[] rightPort = new int[]{windowParams.x, -getShortSide() / 2 + windowParams.width / 2};
                animatorSet.cancel();
                ValueAnimator xAnimator = ValueAnimator.ofInt(rightPort);
                xAnimator.setDuration(duration);//设置动画的播放时长
                xAnimator.addUpdateListener(animation -> {
                    windowParams.x = (Integer) animation.getAnimatedValue();
                    coverParams.x = windowParams.x;
                    updateWindowLayout();
                    if(cover!=null){
                        cover.setVisibility(GONE);
                        cover.resetLeft();
                    }
                });
                xAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        snapToEdge();
                    }
                });
                xAnimator.start();
                return super.onSingleTapUp(e);
            }
        });
        /**
         * Target y is longSide/2 - coverHeight/2 + INSET, about longSide/2 - innerHeight/2, so the
         * window's bottom meets the bottom border.
         */
        public final GestureDetector bottomTapDetector =new GestureDetector(getContext(),new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int[] bottomPort = new int[]{windowParams.y, (int)(getLongSide()/2f-coverParams.height/2)+INSET};
                animatorSet.cancel();
                ValueAnimator yAnimator = ValueAnimator.ofInt(bottomPort);
                yAnimator.setDuration(duration);//设置动画的播放时长
                yAnimator.addUpdateListener(animation -> {
                    windowParams.y = (Integer) animation.getAnimatedValue();
                    coverParams.y=windowParams.y;
                    updateWindowLayout();
                    if(cover!=null) {
                        cover.setVisibility(GONE);
                        cover.resetBottom();
                    }
                });
                yAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        snapToEdge();
                    }
                });
                yAnimator.start();
                return super.onSingleTapUp(e);
            }
        });
        /**
         * Target y is -longSide/2 + coverHeight/2 - INSET, so the window's top meets the top
         * border.
         */
        public final GestureDetector topTapDetector =new GestureDetector(getContext(),new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int[] topPort = new int[]{windowParams.y, (int)(-getLongSide()/2f+coverParams.height/2)-INSET};
                animatorSet.cancel();
                ValueAnimator yAnimator = ValueAnimator.ofInt(topPort);
                yAnimator.setDuration(duration);//设置动画的播放时长
                yAnimator.addUpdateListener(animation -> {
                    windowParams.y = (Integer) animation.getAnimatedValue();
                    coverParams.y=windowParams.y;
                    updateWindowLayout();
                    if(cover!=null) {
                        cover.setVisibility(GONE);
                        cover.resetTop();
                    }
                });
                yAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        snapToEdge();
                    }
                });
                yAnimator.start();
                return super.onSingleTapUp(e);
            }
        });

        /**
         * Raw screen coordinates of the last event. Raw values are used because the window moves
         * under the finger, so view-local coordinates would shift.
         */
        public int lastRawX=0;
        public int lastRawY=0;
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The scale detector sees every event first, then exactly one other detector chosen by
            // position; CENTER uses the outer gestureDetector.
            scaleDetector.onTouchEvent(event);
            if(position==LEFT){
                leftTapDetector.onTouchEvent(event);
            }else if(position==RIGHT){
                rightTapDetector.onTouchEvent(event);
            }else if(position==BOTTOM){
                bottomTapDetector.onTouchEvent(event);
            }else if(position==TOP){
                topTapDetector.onTouchEvent(event);
            }else{
                gestureDetector.onTouchEvent(event);
            }
            // While pinching, events are consumed without dragging.
            if(scaling){
                return true;
            }
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    scaleActive=false;
                    lastRawX=(int)event.getRawX();
                    lastRawY=(int)event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The raw delta is added to both params, so the windows move together and keep
                    // a common center.
                    if(!scaleActive && !scaling) {
                        int rawX = (int) event.getRawX();
                        int rawY = (int) event.getRawY();
                        windowParams.x += rawX - lastRawX;
                        windowParams.y += rawY - lastRawY;
                        coverParams.x += rawX - lastRawX;
                        coverParams.y += rawY - lastRawY;
                        updateWindowLayout();
                        lastRawX=rawX;
                        lastRawY=rawY;
                    }
                    break;
                // Release or cancel snaps the pair to an edge.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    snapToEdge();
                    break;
            }
            // Returning true on every action keeps the rest of the gesture coming to this
            // listener.
            return true;
        }
    }
}
