/*
 * Runs a make-24 puzzle screen. Four slots are filled with values from 1 to 10 in one of three
 * ways: the digit buttons, tapping a slot, which fills the empty slots up to it at random, or the
 * fight button, which loads a stored puzzle. Values sit in enteredNumber with digitFlag counting
 * them, and each typed or random entry is voiced through songNumber. The enter button seeds exp
 * with the values and runs the recursive is24, then shows either the expression found or a failure
 * message and sets cal to lock input. Clear or fight start a new round.
 */
package com.elmetia.kab.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.kab.R;

import java.util.Random;

public class Game5551 extends Activity {
	  /**
	   * Fractional steps such as 1/5 are inexact in doubles, so an exact comparison with 24 could
	   * miss a real solution.
	   */
	  public static final double EPSILON = 1e-6;
	  /**
	   * True once a result is shown; digit and slot taps are ignored until fight or clear sets it
	   * back to false.
	   */
	  private boolean cal = false;
	  /**
	   * Expression text for each live slot during is24; it is static, so every instance of this
	   * activity shares it.
	   */
	  private static String exp[] = new String[4];
	  
    /**
     * Slot values are held as doubles so is24 can store fractional intermediate results in place;
     * is24 rewrites this array while it searches.
     */
    private double[] enteredNumber;
    /**
     * digitFlag counts the filled slots, 0 to 4, and is also the index the next entry is written
     * to; Start fixes digitLevel, the slot count, at 4.
     */
    private int digitLevel, digitFlag;
    
    Number number;
    LinearLayout NumberLayout1;
    LinearLayout NumberLayout2;
    AlertDialog alertDialog;
	Sounds sounds;
    TextView okNot; 
    TextView[] numberImage;
    CountDownTimer timer;    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        setContentView(R.layout.game);
       
        // Must run after setContentView, since it looks up views, and before any listener fires,
        // since the handlers use the sounds, views and array it creates.
        Start();
        
        {ImageView enter = (ImageView) findViewById(R.id.ImageViewEnter);
        enter.setOnClickListener(new View.OnClickListener() {       
  public void onClick(View v) {                        

     // Acts only when all four slots are filled and no result is showing yet.
     if (cal != true && digitFlag == 4) 
     {
     // Seeds exp with the integer text of each slot, so is24 builds strings such as (5*5) from
     // these.
     exp[0] = String.valueOf((int)enteredNumber[0]);
     exp[1] = String.valueOf((int)enteredNumber[1]);
     exp[2] = String.valueOf((int)enteredNumber[2]);
     exp[3] = String.valueOf((int)enteredNumber[3]);

    cal = true;
    
		NumberLayout1 .setVisibility(View.GONE);
		NumberLayout2 .setVisibility(View.GONE);
		
    // On success exp[0] holds the whole expression and enteredNumber is left altered; the slot
    // views still show the original inputs.
    if(is24(4))
						{
    			    	 sounds.playRightSound(); 
							okNot.setText(exp[0] + " = 24 \n\n你算对了吗？");

						}
						else
						{
     					sounds.playFailSound();
     					okNot.setText("对不起 , 无法算出结果." );
						}
    	}
    }                           
  });
        }        
        
        {ImageView fight = (ImageView) findViewById(R.id.ImageViewFight);
        fight.setOnClickListener(new View.OnClickListener() {       
  public void onClick(View v) {                        
    		sounds.playButtonNumbersSound();
       okNot.setText("");
       cal = false;
       digitFlag = 4;
	   // Loads a random stored puzzle into all four slots and sets the count to 4, so enter works
	   // at once and digit and slot taps do nothing until clear.
	   int fight_len = fight_data.length;
	   int fight_num = new Random().nextInt(fight_len);
	   String s = fight_data[fight_num];
	   // Each entry needs at least four comma-separated numbers, since exactly four fields are
	   // read and parsed.
	   String ss[] = s.split(",");
		for(int i = 0; i < 4; i++)
		{
      numberImage[i].setBackgroundResource(R.drawable.numberguessmarkedbackground);
      numberImage[i].setText(ss[i]);
			enteredNumber[i] = Double.parseDouble(ss[i]);
		}
  }                           
  });
        }
        
        {ImageView clear = (ImageView) findViewById(R.id.ImageViewClear);
        clear.setOnClickListener(new View.OnClickListener() {       
  public void onClick(View v) {      
    sounds.playClearSound();
    
		// Undoes enter: shows the two layouts again, empties the result text and all four slots,
		// and resets the count to 0 so new entries overwrite the old values.
		NumberLayout1 .setVisibility(View.VISIBLE);
		NumberLayout2 .setVisibility(View.VISIBLE);

   okNot.setText("");
   cal = false;
   digitFlag = 0;
	for(int i = 0; i < 4; i++)
	{
      numberImage[i].setBackgroundResource(R.drawable.numberguessemptybackground);
      numberImage[i].setText("");		
	}
  }                           
  });
        }        
        
        {ImageView button10 = (ImageView) findViewById(R.id.ImageView10);
        button10.setOnClickListener(new View.OnClickListener() {       
  public void onClick(View v) {      

	  
	  // 10 is a valid slot value; songNumber voices it with two clips.
	  if(cal!=true)	updateEnteredNumber(10);
  }                           
  });
        }           
        
        {
        TextView t1 = (TextView) findViewById(R.id.ImageViewNumberOne);
    	t1.setOnClickListener(new View.OnClickListener() {       
  public void onClick(View v) {      
  	    // Tapping the slot at position k fills any empty slots up to k at random; see
  	    // randomNumber.
  	    if(cal!=true)  randomNumber(1);
  }                           
  });
        }           
        
        {
        TextView t2 = (TextView) findViewById(R.id.ImageViewNumberTwo);
    	t2.setOnClickListener(new View.OnClickListener() {       
  public void onClick(View v) {      
    	    if(cal!=true)  randomNumber(2);
  }                           
  });
        }        

        {
        TextView t3 = (TextView) findViewById(R.id.ImageViewNumberThree);
    	t3.setOnClickListener(new View.OnClickListener() {       
  public void onClick(View v) {      
    		  	    if(cal!=true)  randomNumber(3);  
  }                           
  });
        }        

        {
        TextView t4 = (TextView) findViewById(R.id.ImageViewNumberFour);
    	t4.setOnClickListener(new View.OnClickListener() {       
  public void onClick(View v) {      
    		  	    if(cal!=true)  randomNumber(4);
 }                           
  });
        }  
    
        {ImageView button1 = (ImageView) findViewById(R.id.ImageView1);
        button1.setOnClickListener(new View.OnClickListener() {       
  public void onClick(View v) {      
    if(cal!=true)  updateEnteredNumber(1);
  }                           
  });
        }           
        
        {ImageView button2 = (ImageView) findViewById(R.id.ImageView2);
        button2.setOnClickListener(new View.OnClickListener() {       
  public void onClick(View v) {      
    if(cal!=true)  updateEnteredNumber(2);
  }                           
  });
        }           
        
        {ImageView button3 = (ImageView) findViewById(R.id.ImageView3);
        button3.setOnClickListener(new View.OnClickListener() {       
  public void onClick(View v) {      
    if(cal!=true)  updateEnteredNumber(3);
  }                           
  });
        }           
        
        {ImageView button4 = (ImageView) findViewById(R.id.ImageView4);
        button4.setOnClickListener(new View.OnClickListener() {       
  public void onClick(View v) {      
    if(cal!=true)  updateEnteredNumber(4);
  }                           
  });
        }           
        
        {ImageView button5 = (ImageView) findViewById(R.id.ImageView5);
        button5.setOnClickListener(new View.OnClickListener() {       
  public void onClick(View v) {      
    if(cal!=true)  updateEnteredNumber(5);
  }                           
  });
        }           
        
        {ImageView button6 = (ImageView) findViewById(R.id.ImageView6);
        button6.setOnClickListener(new View.OnClickListener() {       
  public void onClick(View v) {      
    if(cal!=true)  updateEnteredNumber(6);
  }                           
  });
        }           
        
        {ImageView button7 = (ImageView) findViewById(R.id.ImageView7);
        button7.setOnClickListener(new View.OnClickListener() {       
  public void onClick(View v) {      
    if(cal!=true)  updateEnteredNumber(7);
  }                           
  });
        }           
        
        {ImageView button8 = (ImageView) findViewById(R.id.ImageView8);
        button8.setOnClickListener(new View.OnClickListener() {       
  public void onClick(View v) {      
    if(cal!=true)  updateEnteredNumber(8);
  }                           
  });
        }           
        
        {ImageView button9 = (ImageView) findViewById(R.id.ImageView9);
        button9.setOnClickListener(new View.OnClickListener() {       
  public void onClick(View v) {      
    if(cal!=true)  updateEnteredNumber(9);
  }                           
  });
        }                   
        
    }

    /**
     * Fills the slots from index digitFlag up to num − 1 with random values from 1 to 10, sets the
     * count to num, and voices the last slot. For example, with one slot filled, randomNumber(3)
     * fills indexes 1 and 2 and the count becomes 3. Nothing happens once all four slots are full.
     */
    public void randomNumber(int num)
    {
		if(digitFlag < 4)
		{
			sounds.playButtonNumbersSound();
			for(int i = digitFlag; i < num; i++)
			{
               int randnum = new Random().nextInt(10)+1;
        	   enteredNumber[i] = randnum;

	       			   numberImage[i].setBackgroundResource(R.drawable.numberguessmarkedbackground);
	       			   numberImage[i].setText(String.valueOf(randnum));
			}
			
			digitFlag = num;
	       			  songNumber(digitFlag-1);
		}
    	
    }
    
    //更新数据
    public void updateEnteredNumber(int num)
    {
		// Ignores input once four slots are full; otherwise it writes num at index digitFlag and
		// advances the count. It then redraws every filled slot, not only the new one, and voices
		// the new value.
		if(digitFlag < 4)
		{
			sounds.playButtonNumbersSound();
			enteredNumber[digitFlag] = num;
			digitFlag++;

			for(int i = 0; i < digitFlag; i++)
			{
	       			   numberImage[i].setBackgroundResource(R.drawable.numberguessmarkedbackground);
	       			   numberImage[i].setText(String.valueOf((int)enteredNumber[i]));
			}
			
	        			  songNumber(digitFlag-1);
		}    	
    }
    
	/**
	 * Plays the clip for the value at pos: 1 to 9 play s1 to s9, and 10 plays s1, waits 500 ms on
	 * the calling thread, then plays s0. Any other value plays nothing.
	 */
	public void songNumber(int pos)
	{
	    switch((int)enteredNumber[pos])
	    {
		case 1:
     			sounds.playS1();
  		break;
		case 2:
     			sounds.playS2();
   		break;
		case 3:
     			sounds.playS3();
   		break;
		case 4:
     			sounds.playS4();
   		break;
		case 5:
     			sounds.playS5();
   		break;
		case 6:
     			sounds.playS6();
   		break;
		case 7:
     			sounds.playS7();
   		break;
		case 8:
     			sounds.playS8();
   		break;
		case 9:
     			sounds.playS9();
   		break;
		case 10:
     			sounds.playS1();

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
     			sounds.playS0();
   		break;
	    }
	}
    
    
    /**
     * Binds the four slot views, the result text and the two layouts, and creates the Sounds
     * object, whose constructor loads every clip; it also starts the count at 0 over a fresh
     * four-slot array.
     */
    public void Start()
    {
    	sounds = new Sounds(this);
    	
        /* 导入数据，与视图层建立联系  */
        numberImage=new TextView[4];
        numberImage[0] = (TextView)findViewById(R.id.ImageViewNumberOne);
        numberImage[1] = (TextView)findViewById(R.id.ImageViewNumberTwo);
        numberImage[2] = (TextView)findViewById(R.id.ImageViewNumberThree);
        numberImage[3] = (TextView)findViewById(R.id.ImageViewNumberFour);
        
        okNot = (TextView) findViewById(R.id.okNot);
        
        digitLevel = 4;
        enteredNumber = new double[digitLevel];
        digitFlag = 0;
        
        NumberLayout1 = (LinearLayout)findViewById(R.id.LinearLayout02);
        NumberLayout2 = (LinearLayout)findViewById(R.id.LinearLayout03);
        
    }

    /**
     * Drops the sounds and timer references and asks the runtime to collect garbage.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        sounds = null;
        timer = null;
        System.gc();
    }

    /**
     * Stored puzzles the fight button picks from at random; each entry holds four values from 1 to
     * 10 separated by commas.
     */
    static private String[] fight_data = new String[]
	{
			"5,5,5,1", "10,10,4,4", "1,2,7,7", "1,3,7,8", "1,3,4,6", "2,5,7,8",
			"2,2,3,10", "1,2,2,9", "2,4,10,10", "3,3,7,7", "6,6,8,1", "3,3,8,8"
	};

    /**
     * Searches for an expression over the first n slots that equals 24. For each pair i < j it
     * moves slot n−1 into j and puts a op b into i. It tries +, both orders of −, ×, and each
     * order of / whose divisor is non-zero, recursing on n−1 slots after each. The base case
     * compares the single remaining value with 24. On success it returns at once, leaving the
     * expression in exp[0]. For example, 5,5,5,1 works as 1/5 = 0.2, 5 − 0.2 = 4.8, then 4.8 × 5 =
     * 24.
     */
    public boolean is24(int n)
    {
    	double a,b;
    	String expa,expb;
       if(n==1)
       {
				return (Math.abs(enteredNumber[0]-24)<EPSILON); //精度0.000001,相差小于 0.000001 都是 24
       }
       else
       {
   			for(int i=0; i< n; i++)
   				for(int j=i+1; j< n; j++)
   				{
						a = enteredNumber[i];
						b = enteredNumber[j];
						// Moving slot n−1 into j keeps the n−1 live values packed at the front.
						// Slot n−1 itself is never written, so restoring i and j later fully
						// undoes this step.
						enteredNumber[j] = enteredNumber[n-1];
						expa = exp[i];
						expb = exp[j];
						exp[j] = exp[n-1];

						exp[i] = "(" + expa + "+" + expb + ")";
						enteredNumber[i] = a+b;
       			if(is24(n-1)) return true;

						exp[i] = "(" + expa + "-" + expb + ")";
						enteredNumber[i] = a-b;
       			if(is24(n-1)) return true;

						exp[i] = "(" + expb + "-" + expa + ")";
						enteredNumber[i] = b-a;
       			if(is24(n-1)) return true;

						exp[i] = "(" + expa + "*" + expb + ")";
						enteredNumber[i] = a*b;
       			if(is24(n-1)) return true;

       			// Each division is tried only with a non-zero divisor, so no infinity or NaN
       			// enters the search.
       			if(b!=0)
       			{
							exp[i] = "(" + expa + "/" + expb + ")";
							enteredNumber[i] = a/b;
       				if(is24(n-1)) return true;
       			}
       			if(a!=0)
       			{
							exp[i] = "(" + expb + "/" + expa + ")";
							enteredNumber[i] = b/a;
       				if(is24(n-1)) return true;
       			}

						// Reached only when every operation on this pair has failed; restoring
						// both slots lets the later pairs see the original values.
						enteredNumber[i]=a;
						enteredNumber[j]=b;
						exp[i] = expa;
						exp[j] = expb;
   				}

   			return false;
       }
    }
}
