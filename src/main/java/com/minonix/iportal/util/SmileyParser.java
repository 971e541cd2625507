/*
 * Turns chat text into a spannable in which each smiley code from the R.array.smiles resource is
 * drawn as a bitmap, and optionally @-mention tags as a blank image. The constructors load the
 * code list and decode one bitmap per code from drawables named smiley_<index>. They also compile
 * a single alternation pattern of all codes, which replace then scans the text with. When a
 * listener is set, replace also covers the whole text with a TextURLSpan.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.minonix.iportal.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyParser implements OnUrlClickListener{  

    /**
     * Entry i pairs with drawable smiley_i, so the array order must follow the drawable numbering.
     */
    public String[] mSmileyTexts;  
    private Pattern mPattern;           
    private Context mContext;  
    private HashMap<String, Bitmap> mSmileyToRes; 
    private OnUrlClickListener mListener;
  
    public SmileyParser(Context context) {  
        mContext = context;   
        mSmileyTexts = mContext.getResources().getStringArray(R.array.smiles);  
        mSmileyToRes = buildSmileyToRes();  
        mPattern = buildPattern();  
         
    }  
    public SmileyParser(Context context,OnUrlClickListener listener) {  
        mContext = context;   
        mSmileyTexts = mContext.getResources().getStringArray(R.array.smiles);  
        mSmileyToRes = buildSmileyToRes();  
        mPattern = buildPattern();  
        mListener=listener;
         
    }  
    
    public void setOnUrlClickListener(OnUrlClickListener listener){
        mListener=listener;
    }
    
    private HashMap<String, Bitmap> buildSmileyToRes() {  
        HashMap<String, Bitmap> smileyToRes = new HashMap<String, Bitmap>(mSmileyTexts.length);  
        for(int i = 0; i < mSmileyTexts.length; i++)  
        {  
            // Resolves the drawable by name, with SeuUtil.SUDY_TAG passed as the package name.
            int sid = mContext.getResources().getIdentifier("smiley_" + i, "drawable", SeuUtil.SUDY_TAG);  
             Bitmap bt = BitmapFactory.decodeResource(mContext.getResources(), sid);
            smileyToRes.put(mSmileyTexts[i], bt);  
        }  
        return smileyToRes;  
    }  
  
    private Pattern buildPattern() 
    {  
        StringBuilder patternString = new StringBuilder();  
        patternString.append('(');  
        for (String s : mSmileyTexts) {  
            // Quoting makes characters such as ")" in a code match literally; codes ":)" and ":("
            // give (\Q:)\E|\Q:(\E). At least one code is needed for the closing-bracket
            // replacement to yield a valid pattern.
            patternString.append(Pattern.quote(s));  
            patternString.append('|');  
        }  
        // Replace the extra '|' with a ')'  
        patternString.replace(patternString.length() - 1, patternString.length(), ")");  
      
        // Alternatives are tried in array order, so when one code is a prefix of another, the
        // earlier one wins.
        return Pattern.compile(patternString.toString());  
    }  
    
    
   
    @Override
    public void onClickUrl() {
        
    }  
    
    public CharSequence replace(CharSequence text,boolean needAt)  
    {  
         SpannableStringBuilder builder = new SpannableStringBuilder(text);  
 
         // Matches non-greedily from "<at" through uid, uxid and name, in that order, up to the
         // first "/>".
         Pattern atPattern = Pattern.compile("<at.*?uid.*?uxid.*?name.*?/>");
         Matcher matcher = mPattern.matcher(text);  

        while(matcher.find())  
        {  
            // The matched text is exactly a code string, so it serves as the key into the bitmap
            // map.
            Bitmap bitmap = mSmileyToRes.get(matcher.group());  
            
            builder.setSpan(new ImageSpan(mContext,bitmap), matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
        } 
         
        // Added after the smiley spans and covers the whole text, with the listener handling URL
        // clicks.
        if(mListener!=null)
            builder.setSpan(new TextURLSpan(text, mContext,mListener), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	if(needAt){
            // 将 @ 标签替换为空白图片
            Matcher atMatcher = atPattern.matcher(text);   
              
              while(atMatcher.find())  
              {  
                  // Each @ tag's full character range is drawn as the blank image, hiding the
                  // markup.
                  builder.setSpan(new ImageSpan(mContext,BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_blank)), atMatcher.start(), atMatcher.end(),
                          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
              }
    	}
        return builder;  
    }  

}
