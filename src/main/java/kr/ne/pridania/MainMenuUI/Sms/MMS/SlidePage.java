/*
 * Represents one attachment slide. createSlidePageView inflates the layout, draws the
 * WorkingMessage image and wires click, focus, key and text listeners onto the message box.
 * workingMessage, slidePageActionInterface and mHandler must be set before that call, because the
 * image is drawn there and the listeners read those fields later. A backspace at the start of the
 * text either selects the image or, if the image view already reports selected, hides the image
 * wrap. Once the wrap is hidden and the trimmed text is empty, the page asks its owner to delete
 * it by index.
 */
package kr.ne.pridania.MainMenuUI.Sms.MMS;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class SlidePage {
    private final static String TAG = SlidePage.class.getSimpleName();
    public Context context;
    public LinearLayout slidePageLayout;
    public ImageView attachFileImageView;
    public RelativeLayout attachFileImageViewWrap;
    public EditText inputMessage;
    public TextView pageCount;
    /**
     * Assigned by the owner's reIndex to the page's child position. It stays -1 until then, which
     * would make the label read "0/n".
     */
    public int index = -1;

    public SlidePageActionInterface slidePageActionInterface = null;
    public WorkingMessage workingMessage;

    public interface SlidePageActionInterface {
        public void requestDeteleSlide(int idx);
        public void notifyHasFocus(int idx);
    }

    /**
     * One listener is shared by the layout, the image and the text box, and it branches on the
     * clicked view's id.
     */
    public MessageOnClick messageOnClick = new MessageOnClick();
    public Handler mHandler;
    /**
     * Posted as the message's what code to mHandler whenever the text box gains focus.
     */
    public static final int EVENT_INPUT_HAS_FOCUS = 0x01;

    public SlidePage(Context ctx){
        context = ctx;
    }

    /**
     * Selection is drawn on the wrap around the image, not on the image view itself.
     */
    private void setSelectImage(boolean yesNo){
        LogHelper.d(TAG, "setSelectImage " + yesNo);

        attachFileImageViewWrap.setSelected(yesNo);
    }

    public void showKeyboard(){
        inputMessage.requestFocus();
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputMessage, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyBoard(){
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputMessage.getWindowToken(), 0);
    }

    /**
     * Does nothing when no handler was copied in at creation.
     */
    private void sendEventToActivity(int ev){
        if (mHandler!=null) Message.obtain(mHandler, ev).sendToTarget();
    }

    public class MessageOnClick implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            LogHelper.d(TAG, "onClick index = " + index) ;
            // Every click first clears the selection, so clicking the image re-selects it and
            // clicking anywhere else deselects it.
            attachFileImageViewWrap.setSelected(false);

            int id = view.getId();
            if (id == R.id.slidePageLayout) {
                LogHelper.d(TAG, "click slidePageLayout");

                showKeyboard();
            } else if (id == R.id.attachFileImageView) {
                LogHelper.d(TAG, "click attachFileImageView");
                setSelectImage(true);
                // Moves the cursor to the start so the next backspace reaches the cel == 0 branch
                // of the key listener.
                inputMessage.setSelection(0);
            } else if (id == R.id.inputMessage) {
                LogHelper.d(TAG, "click inputMessage");
            }
        }
    }

    public View createSlidePageView(){
        View view = View.inflate(context,R.layout.image_attachment_view, null);
        slidePageLayout = (LinearLayout) view.findViewById(R.id.slidePageLayout);

        attachFileImageView = (ImageView)view.findViewById(R.id.attachFileImageView);
        attachFileImageViewWrap = (RelativeLayout) view.findViewById(R.id.attachFileImageViewWrap);
        // The image is drawn only here, so workingMessage must already be set; a later change to
        // its bytes is not redrawn.
        updateImage();

        inputMessage = (EditText)view.findViewById(R.id.inputMessage);
        inputMessage.addTextChangedListener(mTextEditorWatcher);
        inputMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus){
                    attachFileImageView.setSelected(false);
                    LogHelper.d(TAG, "hasFocus focus = " + index);
                    sendEventToActivity(EVENT_INPUT_HAS_FOCUS);
                    setSelectImage(false);

                }else
                    LogHelper.d(TAG, "loss focus = " + index);
            }
        });

        inputMessage.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( (keyCode == KeyEvent.KEYCODE_DEL)&&(event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Trimmed, so text made only of whitespace counts as empty.
                    int cnt = inputMessage.getText().toString().trim().length();
                    LogHelper.d(TAG, "KEYCODE_DEL " + attachFileImageView.isSelected() + " , cnt = " + cnt);

                    int cel = inputMessage.getSelectionStart();
                    LogHelper.e(TAG, "cel = " + cel);

                    // Acts only when the cursor sits at position 0, i.e. the backspace would
                    // delete nothing from the text.
                    if (cel == 0){
                        if (attachFileImageView.isSelected()){
                            attachFileImageViewWrap.setVisibility(View.GONE);
                            setSelectImage(false);
                            if (cnt == 0){
                                // Marks the shared WorkingMessage as text-only before the now
                                // empty page asks to be removed.
                                if (workingMessage!=null) workingMessage.mAttachmentType = WorkingMessage.TEXT;
                                checkDeletePage();
                            }
                        }else{
                            setSelectImage(true);
                        }
                    }
                }

                // Returning false lets the EditText still handle the key, so ordinary deletes keep
                // working.
                return false;
            }
        });

        pageCount = (TextView) view.findViewById(R.id.pageCount);

        slidePageLayout.setOnClickListener(messageOnClick);
        attachFileImageView.setOnClickListener(messageOnClick);
        inputMessage.setOnClickListener(messageOnClick);

        return view;
    }

    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Typing clears the image selection, so a later backspace at position 0 selects the
            // image again instead of hiding it.
            if (attachFileImageViewWrap.isSelected()) {
                setSelectImage(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, e.g. deleting the last character on a page whose image is
            // already hidden requests that page's removal.
            checkDeletePage();
        }

    };

    /**
     * Both conditions must hold, so a page whose image is still visible is kept even when its text
     * is empty.
     */
    private void checkDeletePage(){
        if (inputMessage.getText().toString().trim().length() == 0 && attachFileImageViewWrap.getVisibility() == View.GONE){
            if (slidePageActionInterface!=null) slidePageActionInterface.requestDeteleSlide(index);
        }
    }

    public void updatePageCnt(int cnt){
        // Shows the one-based position over the total: index 0 with 3 pages gives "1/3".
        pageCount.setText(String.format("%d/%d",index+1,cnt));
    }

    private void updateImage() {

        if (workingMessage == null) return;

        // Null or empty bytes leave the image view as the layout set it. Bytes BitmapFactory
        // cannot decode yield a null bitmap, which clears the view.
        if( workingMessage.imageBytes != null && workingMessage.imageBytes.length > 0) {
            Bitmap Imagebitmap = BitmapFactory.decodeByteArray(workingMessage.imageBytes,
                    0, workingMessage.imageBytes.length);

            attachFileImageView.setImageBitmap(Imagebitmap);
        }
    }
}
