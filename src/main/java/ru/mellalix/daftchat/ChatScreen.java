/*
 * Shows the chat feed, sends new messages and lets the user rate other authors, all through NNDAPI
 * calls keyed by deviceId. onCreate reads saved settings, paints the chosen colour scheme and asks
 * the server for the user's id. It then starts an NNDAPIASYNC fetch whose answer comes back to
 * loadMessagesAsync, which renders it and arms a one-shot timer for the next fetch. Sending and
 * rating call the server synchronously and act on the reply in place. The static lastComment holds
 * the id of the last rendered message and goes with every fetch and post, while rendered views sit
 * in a 500-slot ring.
 */
package ru.mellalix.daftchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Окно основного чата.
 */
public class ChatScreen extends Activity {
    
    /**
     * Starts as a constant string, but onCreate replaces it with the device id passed by the auth
     * screen; every request sends it as the deviceId parameter.
     */
    public static String deviceId = "ru.mellalix.daftchat:deviceId";
    /**
     * Shared by this screen and each NNDAPIASYNC task created in loadMessages.
     */
    public static NNDAPI api;
    /**
     * Settings read from settsStorage.dat by preloadSaveData; getDesignView picks the colour
     * scheme number.
     */
    public static StorageData storedSettings = null;
    /**
     * File handle set by preloadSaveData and read by loadData, so preloadSaveData must set it
     * before loadData runs.
     */
    public static File sFile = null;
    /**
     * Resource ids of the active scheme from designViewStorage, indexed by the style constants
     * below, by 200-205 and 211-215 for rank colours, by 105 and 106 for message text and border,
     * and by 999 for rating-button text.
     */
    public static int[] styles;
    public static int sdk;
    /**
     * Views of rendered messages, used as a ring indexed by nextMessageId; bindNextMessageId wraps
     * at 500, so slots 0 to 499 are the ones used.
     */
    public static LinearLayout messageStorage[];
    /**
     * Slot the next rendered message goes into; once the ring has gone round, the view already in
     * that slot is removed first.
     */
    public static int nextMessageId = 0;
    /**
     * Set by getUserInfo from checkUser; messages whose userId equals it get no rating buttons. If
     * checkUser fails it keeps its old value, which is 0 on first start.
     */
    public static int userId;
    /**
     * One-shot delay before the next fetch; it is static, and it is cancelled whenever the screen
     * pauses, is left or goes back.
     */
    public static CountDownTimer updateTimer;
    public NNDAPIASYNC apiSync;
    /**
     * Milliseconds between one answer being handled and the next fetch.
     */
    public static int timeUpdateMessages = 10000;
    /**
     * Milliseconds an error banner stays visible.
     */
    public static int timeShowError = 5000;
    /**
     * True until the first successful async fetch; while it is true, renderMessages scrolls the
     * feed to the bottom after rendering.
     */
    public Boolean isFirstGet = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: settings must be loaded before the design is painted, styles must be
        // set before any message renders, and api must exist before getUserInfo and loadMessages
        // use it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_screen);
        
        // Определяем SDK версию.
        sdk = Build.VERSION.SDK_INT;
        
        // Поиск и констатнта id ранее выполненной авторизации.
        Intent intent = getIntent();
        // Reads the extra stored under the key AuthActivity.deviceId; getStringExtra gives null if
        // the intent lacks it.
        deviceId = intent.getStringExtra(AuthActivity.deviceId);
        
        // Загружаем сохраненные данные настроек.
        preloadSaveData();
        
        // Инициализация дизайнерских решений.
        initializeViewDesign(storedSettings.getDesignView());
        
        // Создаем экземпляр объекты АПИ.
        api = new NNDAPI();
        
        // Создаем массив сообщений на 500 сообщений.
        messageStorage = new LinearLayout[501];

        // Обнуляем сообщение.
        lastComment = 0;
        
        // Проверим юзера.
        getUserInfo();
        
        // Произведем первую загрузку сообщений.
        loadMessages();
        
        // Загружаем рекламный баннер.
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // A default ad request for the banner view in the layout.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }
    
    @Override
    protected void onPause() {
        // Stops the pending fetch while the screen is not in front; onResume arms a fresh one.
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Settings and design are re-read on each return to the screen, so a scheme changed
        // meanwhile shows at once, and a fetch is scheduled timeUpdateMessages ms later.
        preloadSaveData();
        initializeViewDesign(storedSettings.getDesignView());
        initUpdaterMessages();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Cancels the timer before finishing so its onFinish cannot start a fetch for a closing
        // screen.
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        finish();
    }

    @Override
    protected void onUserLeaveHint() {
        // Stops polling when the user leaves for another app, for example with the Home button.
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        super.onUserLeaveHint();
    }

    /*
     * Устанавливаем таймер на обновление сообщений с сервера.
     */
    private void initUpdaterMessages() {
        // Only one pending fetch is kept, because the old timer is cancelled before a new one
        // replaces it.
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        
        // Used as a plain delay: ticks are ignored and onFinish runs loadMessages after 10000 ms.
        // The following delay is armed again by loadMessagesAsync or by the catch block in
        // loadMessages.
        updateTimer = new CountDownTimer(timeUpdateMessages, 1000) {
             public void onTick(long millisUntilFinished) {}     
             public void onFinish() {
                 loadMessages();
            }
         }.start();
    }

    /*
     * Отправка сообщения.
     */
    public void sendMessage(View v) {
        // Показываем прелоадер отправки сообщения.
        showSenderPreLoader();
        
        EditText messageField = (EditText)findViewById(R.id.messageForm);
        // The text is sent as typed, without trimming, so a message made only of spaces passes the
        // empty check below.
        String comment = messageField.getText().toString();
        
        // Проверка доступности отправки сообщения.
        if (comment.length() < 1) {
            // errorCode is false, so the resource text is shown as is; the preloader shown above
            // is hidden on every exit path of this method.
            showStickyMessage(getResources().getString(R.string.error_empty_message),false);
            hideSenderPreLoader();
        } else if (!api.isOnline((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))) {
            // Nothing is sent while no network is active.
            showStickyMessage(getResources().getString(R.string.error_no_connection),false);
            hideSenderPreLoader();
        } else {
            try {
                JSONObject params = new JSONObject();
                // lastComment goes with the post, and the reply's commentsFrame is rendered right
                // away, which advances lastComment.
                params.put("deviceId", deviceId);
                params.put("lastComment", lastComment);
                params.put("comment", comment);
                // Runs on the UI thread from the button click and blocks it until the reply
                // arrives. On any network or parse failure it returns an empty object, which falls
                // to the no-answer branch below.
                JSONObject answer = api.executeRequest("postComment", params);
                if (answer.has("status")) {
                    if (answer.getString("status").equals("Error")) {
                        // true marks ErrorCode as a server code for showStickyMessage to
                        // translate.
                        showStickyMessage(answer.getString("ErrorCode"),true);
                        hideSenderPreLoader();
                    } else {
                        // Очищаем поле ввода сообщения.
                        messageField.setText("");
                        // The keyboard is hidden only after a successful send, so after an error
                        // the user can still edit the text.
                        hideKeyboard();

                        // Получаем сообщения с сервера, включая отправленное.
                        renderMessages(answer.getJSONArray("commentsFrame"));
                        hideSenderPreLoader();
                    }
                    
                } else {
                    showStickyMessage(getResources().getString(R.string.error_no_answer),false);
                    hideSenderPreLoader();
                }
            } catch (Exception e) {
                // Any JSON or runtime failure ends here, and the exception message is shown as
                // plain text.
                showStickyMessage(e.getMessage(), false);
                hideSenderPreLoader();
                e.printStackTrace();
            }
        }
    }
    
    /*
     * Переход в пользовательский профиль.
     */
    public void personInfo(View v) {
        // deviceId is used as both the extra's key and its value.
        Intent input = new Intent(getBaseContext(), PersonScreen.class);
        input.putExtra(deviceId, deviceId);
        startActivity(input);
    }
    
    /**
     * Synchronous checkUser call that sets userId; failures only show a message and leave userId
     * unchanged.
     */
    private void getUserInfo() {
        // Проверка доступности соединения.
        if (!api.isOnline((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))) {
            showStickyMessage(getResources().getString(R.string.error_no_connection),false);
        } else {
            try {
                JSONObject params = new JSONObject();
                params.put("deviceId", deviceId);
                JSONObject answer = api.executeRequest("checkUser", params);
                if (answer.has("status")) {
                    if (answer.getString("status").equals("Error")) {
                        // ErrorCode is translated to a readable text by showStickyMessage.
                        showStickyMessage(answer.getString("ErrorCode"),true);
                    } else {
                        // Compared later with each message's userId in renderMessages.
                        userId = answer.getInt("userId");
                    }
                    
                } else {
                    showStickyMessage(getResources().getString(R.string.error_no_answer),false);
                }
            } catch (Exception e) {
                showStickyMessage(e.getMessage(), false);
                e.printStackTrace();
            }
        }
    }

    /*
     * Получаем сообщения.
     */
     private void loadMessages() {
        // Проверка доступности соединения.
        if (!api.isOnline((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))) {
            // When offline it shows the error and returns without arming the timer, so no fetch
            // happens until something calls initUpdaterMessages again.
            showStickyMessage(getResources().getString(R.string.error_no_connection),false);
         } else {
             try {
                 JSONObject params = new JSONObject();
                 params.put("deviceId", deviceId);
                 params.put("lastComment", lastComment);
                 // A new task is made each time, because an AsyncTask instance can be executed
                 // only once.
                 apiSync = new NNDAPIASYNC(getApplicationContext(), api, this);
                 apiSync.setParams(params);
                 // doInBackground ignores the string argument and always asks for getLastComments.
                 apiSync.execute("");
             } catch (Exception e) {
                // If the task cannot even be set up, the first-load spinner is hidden and the next
                // attempt is scheduled.
                findViewById(R.id.preLoader).setVisibility(View.GONE);
                 showStickyMessage(e.getMessage(), false);
                 initUpdaterMessages();
                 e.printStackTrace();
             }
         }
     }
     
     /*
      * Обработка ответа после асинхронной загрузки сообщений.
      */
     public void loadMessagesAsync(JSONObject answer) {
         // Удаляем прелоадер загрузки.
        findViewById(R.id.preLoader).setVisibility(View.GONE);
        // Called on the UI thread from NNDAPIASYNC.onPostExecute; every branch, the catch
        // included, re-arms the timer so polling goes on.
        try {
            if (answer.has("status")) {
                if (answer.getString("status").equals("Error")) {
                    showStickyMessage(answer.getString("ErrorCode"),true);
                    initUpdaterMessages();
                } else {
                    renderMessages(answer.getJSONArray("commentsFrame"));
                    initUpdaterMessages();
                    // Cleared after rendering, so the auto-scroll in renderMessages still runs for
                    // this first batch.
                    isFirstGet = false;
                }
            } else {
                // An answer without status, such as the empty object NNDAPI gives on failure,
                // shows the no-answer text.
                showStickyMessage(getResources().getString(R.string.error_no_answer),false);
                initUpdaterMessages();
            }
        } catch (Exception e) {
            showStickyMessage(e.getMessage(), false);
            initUpdaterMessages();
            e.printStackTrace();
        }
     }
    
    /*
     * Парзинг и отображение сообщений.
     */
    private void renderMessages(JSONArray messages) {
        // Определяем основной координатор сообщений.
        LinearLayout global = (LinearLayout)findViewById(R.id.messagesBlock);
        
        // Each element is handled in its own try, so a JSON error in one message is reported and
        // the loop goes on with the next.
        for(int i = 0; i < messages.length(); i++) {
            try {
                JSONObject message = messages.getJSONObject(i);
                // Если ячейка кеша занята, то убираем старое сообщение.
                if (messageStorage[nextMessageId] != null) {
                    global.removeViewInLayout(messageStorage[nextMessageId]);
                }

                // Создаем базовое отображение.
                final LinearLayout messageLL = new LinearLayout(this);
                messageLL.setOrientation(LinearLayout.VERTICAL);
                // Rank picks the background. The positive checks cascade, so the last passing one
                // wins: 450 passes >200, >300 and >400 and gets styles[203]. Negatives use open
                // ranges, so -250 gets styles[211], while exactly -300, -400, -500 or -600, and
                // anything from -200 to 200, keep styles[200].
                int userRank = message.getInt("userRank");
                int mBackColor = getResources().getColor(styles[200]) ;
                if (userRank > 200) {
                    mBackColor = getResources().getColor(styles[201]);
                }
                if (userRank > 300) {
                    mBackColor = getResources().getColor(styles[202]);
                }
                if (userRank > 400) {
                    mBackColor = getResources().getColor(styles[203]);
                }
                if (userRank > 500) {
                    mBackColor = getResources().getColor(styles[204]);
                }
                if (userRank > 600) {
                    mBackColor = getResources().getColor(styles[205]);
                }
                
                if (userRank > -300 && userRank < -200) {
                    mBackColor = getResources().getColor(styles[211]);
                }
                if (userRank > -400 && userRank < -300) {
                    mBackColor = getResources().getColor(styles[212]);
                }
                if (userRank > -500 && userRank < -400) {
                    mBackColor = getResources().getColor(styles[213]);
                }
                if (userRank > -600 && userRank < -500) {
                    mBackColor = getResources().getColor(styles[214]);
                }
                if (userRank < -600) {
                    mBackColor = getResources().getColor(styles[215]);
                }

                int mBorderSize = 1;
                int mRedius = 8;
                // Each message gets rounded 8 px corners and a 1 px border in the colour at index
                // 106.
                int mBorderColor = getResources().getColor(styles[106]);
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(mBackColor); // Changes this drawbale to use a single color instead of a gradient
                gd.setCornerRadius(mRedius);
                gd.setStroke(mBorderSize, mBorderColor);
                messageLL.setBackgroundResource(R.drawable.message);

                // setBackground exists from API 16 and older devices use setBackgroundDrawable;
                // either call replaces the resource background set just above.
                if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                    messageLL.setBackgroundDrawable(gd);
                } else {
                    messageLL.setBackground(gd);
                }
                messageLL.setPadding(8, 8, 8, 8);

                // Создаем отображение самого сообщения.
                final TextView viewMessage = new TextView(this);
                LinearLayout.LayoutParams viewMessageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                viewMessage.setTextColor(getResources().getColor(styles[105]));
                viewMessage.setTextAppearance(getApplicationContext(), styles[mMESSAGE_TEXT]);
                // The 120 px right margin keeps the text clear of the 120 px wide rating block.
                viewMessageParams.setMargins(0, 0, 120, 0); 
                viewMessage.setLayoutParams(viewMessageParams);

                viewMessage.setText(message.getString("comment"));

                messageLL.addView(viewMessage);
                
                // Если сообщение не свое, то показываем кнопки.
                if (userId != message.getInt("userId")) {
                    // Создаем кнопки.
                    final RelativeLayout buttonsLayout = new RelativeLayout(this);
                    // A 120x50 px block that holds the two 60x60 px buttons.
                    RelativeLayout.LayoutParams buttonsLayoutParam = new RelativeLayout.LayoutParams(120,50);
                    buttonsLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    buttonsLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        buttonsLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_END);
                    }
                    buttonsLayout.setLayoutParams(buttonsLayoutParam);

                    // The plus button keeps the default placement at the left of the block, while
                    // the minus button is pinned to the right.
                    RelativeLayout.LayoutParams BLparam = new RelativeLayout.LayoutParams(60,60);
                    final Button ratePlus = new Button(this);
                    ratePlus.setBackgroundResource(R.drawable.b_rate_plus);
                    // The author's id rides in the button text, and the click handler reads it
                    // back as the user to rate, so the text must stay exactly that id.
                    ratePlus.setText(message.getString("userId"));
                    ratePlus.setTextColor(getResources().getColor(styles[999]));
                    ratePlus.setContentDescription(getResources().getString(R.string.rate_plus));
                    ratePlus.setLayoutParams(BLparam);

                    RelativeLayout.LayoutParams BLparamMinus = new RelativeLayout.LayoutParams(60,60);
                    BLparamMinus.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        BLparamMinus.addRule(RelativeLayout.ALIGN_PARENT_END);
                    }

                    final Button rateMinus = new Button(this);
                    rateMinus.setBackgroundResource(R.drawable.b_rate_min);
                    rateMinus.setText(message.getString("userId"));
                    rateMinus.setTextColor(getResources().getColor(styles[999]));
                    rateMinus.setContentDescription(getResources().getString(R.string.rate_minus));
                    rateMinus.setLayoutParams(BLparamMinus);

                    ratePlus.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Button b = (Button) v;
                            String userId = b.getText().toString();

                            // After a successful vote the minus button is removed and the plus
                            // button is moved into its right-hand place with the set icon; on
                            // failure both buttons stay as they were.
                            if (rateMessage(userId, 1)) {
                                buttonsLayout.removeViewInLayout(rateMinus);
                                RelativeLayout.LayoutParams BLparamPlus = (RelativeLayout.LayoutParams) ratePlus.getLayoutParams();
                                BLparamPlus.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    BLparamPlus.addRule(RelativeLayout.ALIGN_PARENT_END);
                                }

                                ratePlus.setLayoutParams(BLparamPlus);
                                ratePlus.setBackgroundResource(R.mipmap.ic_action_good_set);
                            }
                        }
                    });
                    rateMinus.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Button b = (Button) v;
                            String userId = b.getText().toString();
                            // Mirror case: the plus button is removed, and the minus button
                            // already sits on the right.
                            if (rateMessage(userId, -1)) {
                                buttonsLayout.removeViewInLayout(ratePlus);
                                rateMinus.setBackgroundResource(R.mipmap.ic_action_bad_set);
                            }
                        }
                    });

                    buttonsLayout.addView(ratePlus);
                    buttonsLayout.addView(rateMinus);
                    messageLL.addView(buttonsLayout);
                }

                // Выводим для отображения.
                global.addView(messageLL);

                // addView without params gave the view LinearLayout params from the parent, so
                // this cast holds; that is why the margins are set only after adding.
                LinearLayout.LayoutParams messageLLParams = (LinearLayout.LayoutParams)messageLL.getLayoutParams();
                messageLLParams.setMargins(5, 0, 5, 7);
                messageLL.setLayoutParams(messageLLParams);

                // Updated for each message, so after the loop it holds the id of the frame's last
                // element, which the next fetch or post sends.
                lastComment = message.getInt("id");
                // Сохраняем в кеш.
                messageStorage[nextMessageId] = messageLL;

                if (message.has("comment")) {
                    // Moves the ring index on, wrapping from 499 back to 0.
                    bindNextMessageId();
                }

            } catch (JSONException e) {
                showStickyMessage(e.getMessage(), false);
            }
        }
        
        // Only the first batch is scrolled to; later batches keep the user's scroll position.
        if (isFirstGet) {
            // Автопролистывание вниз.
            final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
            // Delayed by 1000 ms so the new views are laid out before their sizes are read.
            scrollView.postDelayed(new Runnable() {
                public void run() {
                    View lastChild = scrollView.getChildAt(scrollView.getChildCount() - 1);
                    int bottom = lastChild.getBottom() + scrollView.getPaddingBottom();
                    int sy = scrollView.getScrollY();
                    int sh = scrollView.getHeight();
                    // Distance from the visible bottom to the content bottom: a content bottom of
                    // 3000 px with scrollY 0 and height 800 gives a 2200 px scroll.
                    int delta = bottom - (sy + sh);

                    scrollView.smoothScrollBy(0, delta);
                }
            }, 1000);
        }
    }

    /*
     * Действие на голосование.
     */
    private Boolean rateMessage(String userId, int rate) {
        // Returned only after an exception is caught, so any failure yields false.
        Boolean b = false;
        if (!api.isOnline((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))) {
            showStickyMessage(getResources().getString(R.string.error_no_connection),false);
            return false;
        } else {
            try {
                JSONObject params = new JSONObject();
                params.put("deviceId", deviceId);
                // toUserId is the id string read from the button text, and rank is +1 or -1.
                params.put("toUserId", userId);
                params.put("rank", rate);
                // Synchronous call on the UI thread, made from the button click.
                JSONObject answer = api.executeRequest("rankUser", params);
                if (answer.has("status")) {
                    if (answer.getString("status").equals("Error")) {
                        showStickyMessage(answer.getString("ErrorCode"),true);
                        return false;
                    } else {
                        // true lets the click handler switch the buttons to the voted state.
                        return true;
                    }
                } else {
                    showStickyMessage(getResources().getString(R.string.error_no_answer),false);
                    return false;
                }
            } catch (Exception e) {
                showStickyMessage(e.getMessage(), false);
                e.printStackTrace();
            }
        }
        return b;
        
    }

    // КОНСТАНТЫ стилей отображения.
    private final int mPanelBack = 104; // Задник основной.
    /**
     * Indices into styles for parts of this screen: 26 is a text-appearance style, 8, 11 and 25
     * are drawable resources, and the rest are colours.
     */
    private final int mMessageForm = 100; // Форма ввода сообщений.
    private final int mMessageGuest = 101; // Подсказка в форме ввода сообщений.
    private final int mBottomBar = 106; // Задник нижней панели.
    private final int mSenderPreLoader = 108; // Задник препрелоадера отправки сообщения.
    private final int mSendButton = 11; // Кнопка отправки сообщения.
    private final int mUserInfoButton = 8; // Кнопка доступа к информации пользователя.
    private final int mERROR_WINDOW = 25; // Задник отображения ошибки.
    private final int mMESSAGE_TEXT = 26; // Стиль текста сообщения.

    /**
     * Rebuilds the scheme list on each call and takes the set numbered numberStyle. It runs in
     * onCreate and onResume, so styles is set before any message renders.
     */
    private void initializeViewDesign(int numberStyle) {
        designViewStorage dvs = new designViewStorage();
        dvs.initDesigns();
        styles = dvs.getStyles(numberStyle);
        // Рисуем :)
        findViewById(R.id.BG).setBackgroundColor(getResources().getColor(styles[mPanelBack]));
        findViewById(R.id.scrollView).setBackgroundColor(getResources().getColor(styles[mPanelBack]));
        findViewById(R.id.bottomBar).setBackgroundColor(getResources().getColor(styles[mBottomBar]));
        findViewById(R.id.senderPreLoader).setBackgroundColor(getResources().getColor(styles[mSenderPreLoader]));
        
        EditText sendField = (EditText)findViewById(R.id.messageForm);
        sendField.setTextColor(getResources().getColor(styles[mMessageForm]));
        sendField.setHintTextColor(getResources().getColor(styles[mMessageGuest]));

        findViewById(R.id.userInfoButton).setBackgroundResource(styles[mUserInfoButton]);
        findViewById(R.id.sendButton).setBackgroundResource(styles[mSendButton]);
        findViewById(R.id.errorTextView).setBackgroundResource(styles[mERROR_WINDOW]);
        TextView errorText = (TextView)findViewById(R.id.errorText);
        // The error text reuses the text colour of the input field.
        errorText.setTextColor(getResources().getColor(styles[mMessageForm]));
    }
    
    /*
     * Запоминалка о последнем сообщении.
     */
    public static int lastComment = 0;
    /**
     * Wraps after 499: a nextMessageId of 499 becomes 500 and is reset to 0.
     */
    private void bindNextMessageId() {
        nextMessageId++;
        if (nextMessageId == 500) {
            nextMessageId = 0;
        }
    }
    
    /**
     * Called from onCreate and onResume. It sets sFile, which loadData reads, and falls back to a
     * new StorageData when the file is missing or unreadable.
     */
    private void preloadSaveData() {
        // Путь к сохраненному файлику.
        String sPath = getBaseContext().getFilesDir().getPath().toString()+"/settsStorage.dat";
        sFile = new File(sPath);

        // Загрузим сохраненные данные о дизайне.
        storedSettings = (StorageData)loadData();

        if (storedSettings == null) {
            storedSettings = new StorageData();
        } 

        // init runs on loaded and newly created settings alike.
        storedSettings.init();
    }
    
    /**
     * Reads one serialized object from sFile; any failure, including a file that does not exist
     * yet, is printed and gives null.
     */
    public Object loadData() {
        try {
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(sFile));
            return ois.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Nothing happens when no view has focus, since there is then no window token to pass.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE); 
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
    // КОНСТАНТЫ ошибок со стороны АПИ.
    private final int mErrorCode101 = 0;
    /**
     * Switch labels for the server's ErrorCode strings; -1 marks codes not listed.
     */
    private final int mErrorCode102 = 1;
    private final int mErrorCode121 = 2;
    private final int mErrorCode201 = 3;
    private final int mErrorCode202 = 4;
    private final int mErrorCode210 = 5;
    private final int mErrorCode404 = -1; // Неизвестный код ошибки.
    /*
     * Выводит на некоторое время сообщение об ошибке пользователю.
     */
    private void showStickyMessage(String errorText, Boolean errorCode) {
        findViewById(R.id.errorTextView).setVisibility(View.VISIBLE);
        TextView errorTextView = (TextView)findViewById(R.id.errorText);
        
        if (!errorCode) {
            errorTextView.setText(errorText);
        } else {
            int code = mErrorCode404;
            switch (errorText) {
                case "101" : {
                    code = mErrorCode101;
                    break;
                }
                case "102" : {
                    code = mErrorCode102;
                    break;
                }
                case "121" : {
                    code = mErrorCode121;
                    break;
                }
                case "201" : {
                    code = mErrorCode201;
                    break;
                }
                case "202" : {
                    code = mErrorCode202;
                    break;
                }
                case "210" : {
                    code = mErrorCode210;
                    break;
                }
            }

            switch (code) {
                case mErrorCode101 : {
                    errorTextView.setText(getResources().getString(R.string.error_102));
                    break;
                }
                case mErrorCode102 : {
                    errorTextView.setText(getResources().getString(R.string.error_102));
                    break;
                }
                case mErrorCode121 : {
                    errorTextView.setText(getResources().getString(R.string.error_121));
                    break;
                }
                case mErrorCode201 : {
                    errorTextView.setText(getResources().getString(R.string.error_201));
                    break;
                }
                case mErrorCode202 : {
                    errorTextView.setText(getResources().getString(R.string.error_202));
                    break;
                }
                case mErrorCode210 : {
                    errorTextView.setText(getResources().getString(R.string.error_210));
                    break;
                }
                default: {
                    errorTextView.setText(errorText);
                    break;
                }
            }
        }
        // Each call starts its own timer, which hides the banner timeShowError ms later, whatever
        // text the banner shows by then.
        new CountDownTimer(timeShowError, 1000) {

            public void onTick(long millisUntilFinished) {

            }   

            public void onFinish() {
                findViewById(R.id.errorTextView).setVisibility(View.GONE);
            }
        }.start();    

    }
    
    /**
     * Called on every exit path of sendMessage, on success and on failure.
     */
    private void hideSenderPreLoader() {
        findViewById(R.id.senderPreLoader).setVisibility(View.GONE);
    }

    private void showSenderPreLoader() {
        findViewById(R.id.senderPreLoader).setVisibility(View.VISIBLE);
    }
}
