/*
 * Turns microphone spectrum data into a 25-fret by 6-string grid of lights, then sends it to
 * listeners and, when enabled, over Bluetooth. instance() builds the single object, its
 * TuneListener and the light grid once, and loads the saved display settings. setOpenEQ(true)
 * followed by startEQ() starts listening and a 100 ms timer that calls sendEQ. On each tick with
 * amplitudes available, sendEQ cuts a band from TunerInfo's amplitudes and converts it to
 * decibels. It then lays the band out either as per-fret bars (doPinpu) or as one level bar
 * (doVolume), with peaks that fall back under the acceleration g.
 */
package com.evtania.guitar.toocai.bluetooth;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evtania.confusion.entity.EqMessage;
import com.evtania.confusion.entity.GuitarLight;
import com.evtania.guitar.toocai.lguitar.audioAnalyser.utils.ChordListenerDelegate;
import com.evtania.guitar.toocai.lguitar.audioAnalyser.utils.TuneListener;
import com.evtania.guitar.toocai.lguitar.audioAnalyser.utils.TunerInfo;
import com.evtania.util.SPUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import lib.tan8.util.CommonConstant;

public class EQUtil {
    private static EQUtil eqUtil;
    private static TuneListener tuneListener;
    private static int sampleSize = 4000;
    private static int frequencyMin=150;
    private static int frequencyMax=500;
    public static int WINDOWSIZE=30;
    public static int mWindowRangeMin = 0;
    /**
     * mWindowRangeMax is computed once when the class loads, from the starting WINDOWSIZE (0+30 =
     * 30). setWINDOWSIZE and initFromSp change WINDOWSIZE but not this bound, which doPinpu uses
     * to shift and clamp each row's level.
     */
    public static int mWindowRangeMax = mWindowRangeMin +WINDOWSIZE;
    /**
     * 设置发光方向标志位
     */
    private static boolean isLightStartLeft=false;
    /**
     * 设置发光模式，true--瀑布，false--音量
     */
    private static boolean isLightModePinpu=true;
    /**
     * 设置发光样式
     */
    private static boolean isLightStyleClassic=false;
    /**
     * 光柱回落的加速度，数值越大消失越快
     */
    static float g=10;
    /**
     * These keys name the values stored through SPUtil; renaming one makes initFromSp fall back to
     * the default for settings already saved.
     */
    public static final String STR_LIGHT_ORIETATION="STR_LIGHT_ORIETATION";
    public static final String STR_LIGHT_MODE="STR_LIGHT_MODE";
    public static final String STR_LIGHT_STYLE="STR_LIGHT_STYLE";
    public static final String STR_LIGHT_WINDOW="STR_LIGHT_WINDOW";
    /**
     * The same defaults are used by resetEQ and as fallbacks in initFromSp.
     */
    public static final boolean DEFAULT_ORIETATION_MODE=false,DEFAULT_LIGHT_MODE=true,DEFAULT_STYLE_MODE=false;
    public static final String STR_LIGHT_DISMISS_SPEED="DEFAULT_DISMISS_SPEED";
    public static final String STR_WINDOW_MIN="mWindowRangeMin";
    private static float sensitivity=10;
    public static int MAX_WINDOWSIZES=100;
    private static SharedPreferences prefs ;
    public static final float DEFAULT_DISMISS_SPEED=10;

    /**
     * Changes only the in-memory settings. Stored values and WINDOWSIZE stay as they are, so the
     * next initFromSp restores the saved ones.
     */
    public static void resetEQ(){
        isLightStartLeft=EQUtil.DEFAULT_ORIETATION_MODE;
        isLightModePinpu=EQUtil.DEFAULT_LIGHT_MODE;
        isLightStyleClassic=EQUtil.DEFAULT_STYLE_MODE;
        g=EQUtil.DEFAULT_DISMISS_SPEED;
    }
    /**
     * Only the first call builds the object, the TuneListener, the preference handle and
     * TunerInfo, then loads saved settings; later calls return the same object. It needs a context
     * from ChordListenerDelegate.ContextKeeper.
     */
    public static EQUtil instance(){
        if (eqUtil==null){
            eqUtil=new EQUtil();
            tuneListener=new TuneListener();
            prefs = PreferenceManager.getDefaultSharedPreferences(ChordListenerDelegate.ContextKeeper.getContext());
            TunerInfo.instance();
            initFromSp();
        }
        return eqUtil;
    }



    /**
     * Calling instance() first guarantees the listener has been created.
     */
    public static TuneListener getTuneListener(){
        instance();
        return tuneListener;
    }


    /**
     * isOpenEQ gates startEQ, and isSendEQ gates the Bluetooth send in sendEQ.
     */
    private boolean isOpenEQ=false;
    private boolean isSendEQ=false;

    private final int SEND_TIME=100;
    public void startEQ(){
        // Requiring mb_Timer to be null keeps repeated calls from starting a second timer. Nothing
        // happens unless setOpenEQ(true) came first.
        if (tuneListener!=null&&mb_Timer==null&&isOpenEQ){
            tuneListener.startListen();
            // A daemon Timer, so sendEQ runs on the timer's thread every SEND_TIME ms, starting at
            // once.
            mb_Timer=new Timer(true);
            mb_Timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendEQ();
                }
            },0,SEND_TIME);
        }
    }

    public void stopEQ(){
        if (tuneListener!=null){
            tuneListener.stopListen();
            if (mb_Timer!=null){
                mb_Timer.cancel();
                // Clearing the field lets a later startEQ create a new Timer, since a cancelled
                // Timer cannot be scheduled again.
                mb_Timer=null;
            }
        }

    }

    /**
     * Builds 150 lights, where a light's list index is fret*6+string. For example, fret 3, string
     * 2 sits at index 20.
     */
    private EQUtil(){
        for (int i=0;i<25;i++){
            for (int j=0;j<6;j++){
                GuitarLight guitarLight=new GuitarLight();
                guitarLight.fret=i;
                guitarLight.string=j;
                guitarLights.add(guitarLight);
            }
        }
    }

    /**
     * getLights and every EqMessage hand out this same list, whose objects are changed in place on
     * each tick.
     */
    ArrayList<GuitarLight> guitarLights=new ArrayList<>();
    public ArrayList<GuitarLight> getLights(){
        return guitarLights;
    }

    /**
     * Per-row last level in dB and ticks since that peak. doPinpu keeps yLength entries, and
     * doVolume uses slot 0.
     */
    private List<Float> lastList=new ArrayList<>();
    private List<Integer> timeList=new ArrayList<>();


    /**
     * 频率转换为频谱下标：ff*512/sampleSize
     */
    public static int getTT(int ff){
        // With sampleSize 4000, 500 Hz gives 64, and 100 Hz gives 12 because integer division
        // drops the .8.
        return ff*512/sampleSize;
    }


    private Timer mb_Timer;

    public void sendEQ() {
        float[] amplitudes = TunerInfo.instance().getAmplitudes();
        if (amplitudes!=null){
            // Guitar starts the band at 100 Hz and ukulele at 150 Hz.
            frequencyMin=CommonConstant.isCurrentUkelili()?150:100;
            // Worked guitar case with at least 64 amplitudes: max = 64/2 = 32, min = 12/2 = 6, so
            // bins 6..31 give 26 values. Ukulele gives min 19/2 = 9, so 23 values.
            int max=Math.min(amplitudes.length,getTT(frequencyMax))/2;
            int min=getTT(frequencyMin)/2;
            if (amplitudes.length>=min){
                List<Float> list=new ArrayList<>();
                for (int i=min;i<max;i++){
                    list.add(amplitudes[i]);
                }
                if (isLightModePinpu()){
                    doPinpu(list);
                }else{
                    doVolume(list);
                }
                // The message carries the live list rather than a snapshot.
                EqMessage eqMessage=new EqMessage();
                eqMessage.lights=guitarLights;
                EventBus.getDefault().post(eqMessage);
                if (BlueToothControl.isBluetoothControlUsable()){
                    if (isSendEQ){
                        BlueToothControl.getInstance().sendLightSelectable(guitarLights,null);
                    }
                }
            }
        }
    }

    /**
     * Lights one vertical bar whose height follows the loudest of yLength sampled bins.
     */
    private void doVolume(List<Float> list){
        int yLength;
        if (CommonConstant.isCurrentUkelili()){
            yLength=17;
            double acceleration=g*1.5;
            if (lastList.size()==0){
                lastList.add(0f);
                timeList.add(0);
            }
            double rateFretMin=1.0/(yLength);
            // With 26 guitar bins and 25 rows, sep is 1, so bins 0..24 are read. The ukulele case,
            // 23/17, also gives 1.
            int sep=list.size()/(yLength);
            // Because max starts at 0, quiet input with only negative dB values yields 0.
            float max=0;
            for (int i=0;i<yLength;i++){
                float amplitude=list.get(i*sep);
                max=Math.max(max,amplitudeToFb(amplitude));
            }
            int index=0;
            // Volume mode keeps a single falling level in slot 0 of the same lists doPinpu uses.
            float lastFb=lastList.get(index);
            int t=timeList.get(index);
            // A louder level takes over at once and resets the fall clock. A quieter one lets the
            // stored peak keep falling.
            if (lastFb<=max){
                lastList.set(index,max);
                timeList.set(index,0);
            }else{
                //S=vt-1/2at^2
                float time=0.1f*(t+1);
                float fbfalled= (float) (lastFb-1.0/2*acceleration*(time*time));
                lastList.set(index,fbfalled);
                timeList.set(index,t+1);
                max=fbfalled;
            }
            // Unlike doPinpu, max here is the raw dB value, scaled by 10. With 1.5 dB and
            // WINDOWSIZE 30, the rate is 0.5, which lights 12 of 25 frets on guitar. A negative
            // level lights nothing.
            float rate=Math.min(10*max/WINDOWSIZE,1);
            // st is the number of lit frets: rate times yLength, capped at yLength.
            int st=(int) Math.min(yLength,rate/rateFretMin);
            for (int i=0;i<25;i++){
                boolean isEnable=false;
                // Lights frets yLength-st up to yLength-1. On ukulele, frets 17–24 always stay
                // off.
                if (i>=(yLength-st)&&i<yLength)isEnable=true;
                for (int j=0;j<6;j++){
                    GuitarLight guitarLight=guitarLights.get(i*6+j);
                    guitarLight.isEnable=isEnable;
                }
            }
        }else{
            // Same steps as the ukulele branch, but with 25 frets and acceleration g.
            yLength=25;
            double acceleration=g;
            if (lastList.size()==0){
                lastList.add(0f);
                timeList.add(0);
            }
            double rateFretMin=1.0/(yLength);
            int sep=list.size()/(yLength);
            float max=0;
            for (int i=0;i<yLength;i++){
                float amplitude=list.get(i*sep);
                max=Math.max(max,amplitudeToFb(amplitude));
            }
            float lastFb=lastList.get(0);
            int t=timeList.get(0);
            if (lastFb<=max){
                lastList.set(0,max);
                timeList.set(0,0);
            }else{
                //S=vt-1/2at^2
                float time=0.1f*(t+1);
                float fbfalled= (float) (lastFb-1.0/2*acceleration*(time*time));
                lastList.set(0,fbfalled);
                timeList.set(0,t+1);
                max=fbfalled;
            }
            float rate=Math.min(10*max/WINDOWSIZE,1);
            int st=(int) Math.min(yLength,rate/rateFretMin);
            for (int ii=0;ii<25;ii++){
                boolean isEnable=false;
                if (ii>=(yLength-st)&&ii<yLength)isEnable=true;
                for (int j=0;j<6;j++){
                    GuitarLight guitarLight=guitarLights.get(ii*6+j);
                    guitarLight.isEnable=isEnable;
                }
            }
        }
    }

    /**
     * For each of yLength rows, samples one bin, turns it into a 0..xLength string count with a
     * falling peak, and lights that many strings in the row.
     */
    private void doPinpu(List<Float> list){
        int xLength,yLength;
        if (CommonConstant.isCurrentUkelili()){
            xLength=4;
            yLength=17;
        }else{
            xLength=6;
            yLength=25;
        }
        double acceleration=g;
        if (CommonConstant.isCurrentUkelili()){
            acceleration=g*1.5;
        }
        // Each lit string stands for 1/xLength of the window. On guitar this is 1/6.
        double rateMin=1.0/(xLength);
        int sep=list.size()/(yLength);
        float currentFb=0;
        for (int i=0;i<yLength;i++){
            float amplitude=list.get(i*sep);
            // Reverses the order, so the lowest-frequency bin drives the highest row.
            int index=yLength-1-i;
            currentFb=amplitudeToFb(amplitude);
            // Shifts dB up by mWindowRangeMax and clamps it into the window. For example, -15 dB
            // becomes 15, and -40 dB becomes 0.
            currentFb=Math.max(currentFb+mWindowRangeMax,mWindowRangeMin);
            currentFb=Math.min(currentFb,mWindowRangeMax);
            float rate=Math.min(currentFb/WINDOWSIZE,1);
            // 15/30 gives a rate of 0.5, and 0.5/(1/6) lights 3 strings.
            int st=(int) Math.min(xLength,rate/rateMin);
            int startString,endString;
            // The first call fills all yLength entries, because every row finds the list still
            // short.
            if (lastList.size()>=yLength){
                float lastFb=lastList.get(index);
                int t=timeList.get(index);
                if (lastFb<=currentFb){
                    lastList.set(index,currentFb);
                    timeList.set(index,0);
                }else{
                    float time=0.1f*(t+1);
                    // Each 100 ms tick subtracts 0.5*acceleration*time² from the already lowered
                    // value, so the drops add up. With g=10: 0.05 after tick 1, then 0.2 more, then
                    // 0.45 more. Ukulele uses acceleration=15.
                    float fbfalled= (float) (lastFb-0.5*acceleration*(time*time));
                    float newRate=Math.min(fbfalled/WINDOWSIZE,1);
                    // The count now comes from the decayed level. Once that level drops below
                    // zero, st is negative and the row goes dark.
                    st=(int) Math.min(xLength,newRate/rateMin);
                    lastList.set(index,fbfalled);
                    timeList.set(index,t+1);
                }
            }else{
                //刚开始时逐个填充这两个list
                // Rows come from yLength-1 down to 0, so each is put in front.
                lastList.add(0,currentFb);
                timeList.add(0,0);
            }

            if (isLightStartLeft()){
                //从左往右发光
                startString=index*6+xLength-st;
                endString=index*6+xLength;
            }else{
                // Lights strings 0 through st-1 of this row.
                startString=index*6;
                endString=index*6+st;
            }
            for (int j=0;j<6;j++){
                int aindex=index*6+j;
                GuitarLight guitarLight=guitarLights.get(aindex);
                // Strings at or beyond xLength, which are strings 4 and 5 on ukulele, stay off.
                if (j<xLength){
                    guitarLight.isEnable= aindex >=startString&&aindex<endString;
                }else{
                    guitarLight.isEnable=false;
                }
            }
        }
    }

    /**
     * For example, an amplitude of 0.2 gives about -20 dB. An amplitude of 0 gives negative
     * infinity, which the clamp in doPinpu and the 0 start in doVolume turn into 0.
     */
    private float amplitudeToFb(float amplitude) {
        double v=20 * Math.log10(amplitude / 2 / 1.0000000000000584);
        return (float) v;
    }

    public boolean isOpenEQ() {
        return isOpenEQ;
    }

    public void setOpenEQ(boolean openEQ) {
        // Closing an open EQ stops the microphone and the timer.
        if (isOpenEQ&&!openEQ){
            stopEQ();
        }
        isOpenEQ = openEQ;
    }

    public boolean isSendEQ() {
        return isSendEQ;
    }

    public void setSendEQ(boolean sendEQ) {
        // Takes effect on the next sendEQ tick.
        isSendEQ = sendEQ;
    }

    public static void setIsLightStartLeft(boolean isLightStartLeft) {
        // Each of these setters updates memory and saves the value through SPUtil.
        EQUtil.isLightStartLeft = isLightStartLeft;
        SPUtil.putBoolean(STR_LIGHT_ORIETATION,EQUtil.isLightStartLeft);
    }

    public static void setIsLightModePinpu(boolean isLightModePinpu) {
        EQUtil.isLightModePinpu = isLightModePinpu;
        SPUtil.putBoolean(STR_LIGHT_MODE,EQUtil.isLightModePinpu);
    }

    public static void setIsLightStyleClassic(boolean isLightStyleClassic) {
        EQUtil.isLightStyleClassic = isLightStyleClassic;
        SPUtil.putBoolean(STR_LIGHT_STYLE,EQUtil.isLightStyleClassic);
    }

    public static boolean isLightStartLeft() {
        return isLightStartLeft;
    }

    public static boolean isLightModePinpu() {
        return isLightModePinpu;
    }

    public static boolean isLightStyleClassic() {
        return isLightStyleClassic;
    }

    public static void setDismissSpeed(float dismissSpeed) {
        // A larger value falls faster. With 20, a row drops 0.1 dB after the first tick instead of
        // 0.05.
        g = dismissSpeed;
        SPUtil.putFloat(STR_LIGHT_DISMISS_SPEED,g);
    }

    public static int getWINDOWSIZE() {
        return WINDOWSIZE;
    }

    public static void setWINDOWSIZE(int WINDOWSIZE) {
        // Changes the divisor of both modes' rate, but not mWindowRangeMax, which still bounds
        // doPinpu's clamp.
        EQUtil.WINDOWSIZE = WINDOWSIZE;
        SPUtil.putInt(STR_LIGHT_WINDOW,EQUtil.WINDOWSIZE);
    }

    private static void initFromSp(){
        isLightStartLeft =SPUtil.getBoolean(STR_LIGHT_ORIETATION,DEFAULT_ORIETATION_MODE);
        isLightModePinpu=SPUtil.getBoolean(STR_LIGHT_MODE,DEFAULT_LIGHT_MODE);
        isLightStyleClassic=SPUtil.getBoolean(STR_LIGHT_STYLE,DEFAULT_STYLE_MODE);
        isLightStartLeft =SPUtil.getBoolean(STR_LIGHT_ORIETATION,DEFAULT_ORIETATION_MODE);
        // Falls back to 30 when nothing was saved.
        WINDOWSIZE=SPUtil.getInt(STR_LIGHT_WINDOW,30);
        g=SPUtil.getFloat(STR_LIGHT_DISMISS_SPEED,DEFAULT_DISMISS_SPEED);
    }

    public static float getG() {
        return g;
    }
}
