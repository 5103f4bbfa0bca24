/*
 * An on-screen keyboard for focus-driven input that shows a grid of keys for English letters,
 * Russian letters or symbols, and collects typed characters in `text`. Assigning `mode` removes
 * the old key views, inflates new ones and links them with ConstraintLayout constraints between
 * the voice button, the backspace button and the bottom layout, then calls onModeChange. Keys,
 * space, backspace, clear and speech results all edit `text` first and then call onChange, so a
 * listener reads `text` inside that callback. Speech input works only after a recognizer is passed
 * to setSpeechRecognizer; stopRecognition and backPressed end a session and reset the orb.
 */
package com.obsatec.android.view

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.leanback.widget.SpeechOrbView
import com.obsatec.android.R
import com.obsatec.android.activity.AppActivity
import com.obsatec.android.utils.OnSingleClickListener
import com.obsatec.android.utils.Utils
import com.calvotor.common_lib.utils.extensions.dp
import com.calvotor.common_lib.utils.extensions.getDimension
import com.calvotor.common_lib.utils.extensions.isNotEmpty
import com.calvotor.common_lib.utils.extensions.setVisible
import java.util.Locale

class KeyboardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    enum class Mode(val value: Int) {
        EN(0), RU(1), NUM(2);

        /**
         * The list is rebuilt on every read. EN has 26 letters plus two signs and NUM has 28 keys,
         * so with 7 columns each fills four rows; RU covers 'А'..'Я', 32 letters, which fills four
         * rows of 8.
         */
        val keyboards: List<String>
            get() {
                return when (this) {
                    NUM -> listOf("1", "2", "3", "&", "#", "(", ")",
                        "4", "5", "6", "@", "!", "?", ":",
                        "7", "8", "9", ".", "-", "_", "\"",
                        "0", "/", "$", "%", "+", "[", "]")
                    RU -> {
                        val excluded = setOf("Ё")
                        ('А'..'Я').filter { !excluded.contains(it.toString()) }.map { it.toString() }
                    }
                    EN -> {
                        listOf(*('A'..'Z').map { it.toString() }.toTypedArray(), "-", "'")
                    }
                }
            }

        val columns: Int
            get() = when (this) {
                EN, NUM -> 7
                RU -> 8
            }

        companion object {
            /**
             * Returns the mode whose value matches. A null or unknown value falls back to the
             * default locale, for example create(2) gives NUM and create(5) on a non-Russian
             * locale gives EN.
             */
            fun create(value: Int?): Mode {
                return values().firstOrNull { value != null && it.value == value }
                    ?: if (Locale.getDefault().language == "ru") RU else EN
            }
        }
    }

    /**
     * Focus is requested first so a touch press also moves focus onto the key, since keys are
     * focusable in touch mode; the key's label is then appended and listeners are notified.
     */
    private val onButtonClick = View.OnClickListener { view ->
        view?.requestFocus()
        ((view as? TextView)?.text)?.let {
            text += it
            onChange?.invoke()
        }
    }

    var onChange: (() -> Unit)? = null
    var onModeChange: (() -> Unit)? = null

    // Letter mode to return to when leaving the numeric keyboard
    private var lastMode: Mode = Mode.EN

    /**
     * The initializer writes the backing field without running this setter, so no keys exist until
     * init assigns the mode.
     */
    var mode: Mode = Mode.EN
        set(value) {
            field = value
            val context = context ?: return
            findViewById<TextView>(R.id.modeButton).text = if (value == Mode.NUM) "ABC" else "&123"
            findViewById<View>(R.id.lngButton).setVisible(value != Mode.NUM)

            // Only views tagged "keyboard" are removed, so the fixed buttons from the inflated
            // layout stay.
            children.toList().filter { it.tag == "keyboard" }.forEach { removeView(it) }

            val columns = value.columns
            // Integer division of 300dp in pixels; at density 1 a key is 42 px wide with 7 columns
            // and 37 px with 8.
            val width = context.dp(300) / columns

            // A topId of 0 marks the first row, and every row starts to the right of the voice
            // button.
            var topId = 0
            var leftId = R.id.voiceButton
            value.keyboards.forEachIndexed { index, key ->
                val id = View.generateViewId()
                LayoutInflater.from(context).inflate(R.layout.keyboard_button, null, false).also { v ->
                    (v as AppTextView).apply {
                        text = key
                        this.id = id
                        tag = "keyboard"
                        isFocusableInTouchMode = true
                        setBackgroundResource(R.drawable.item_keyboard_focusable)
                        setOnClickListener(onButtonClick)
                        setFocusSearchDelegate(this@KeyboardView.focusSearchDelegate)
                    }
                    addView(v, ConstraintLayout.LayoutParams(width, context.getDimension(R.dimen.keyboard_button_height).toInt()).apply {
                        // The first-column keys keep leftToRight on voiceButton, which
                        // focusSearchDelegate relies on to detect them.
                        leftToRight = leftId
                        // The first row hangs from the top of this view.
                        if (topId == 0) topToTop = ConstraintLayout.LayoutParams.PARENT_ID else topToBottom = topId
                        // The last key of each row is pinned to the backspace button so the row
                        // spans the gap.
                        if (index % columns == columns - 1) rightToLeft = R.id.backspaceButton
                        // Only the last row meets this test: for EN's 28 keys, indices 21 to 27
                        // give a difference of 7 or less.
                        if (value.keyboards.size - index <= columns) bottomToTop = R.id.bottomLayout
                    })
                }
                // After a row ends, the next row hangs below that row's last key and restarts at
                // the voice button.
                if (index % columns == columns - 1) {
                    topId = id
                    leftId = R.id.voiceButton
                } else {
                    leftId = id
                }
            }

            onModeChange?.invoke()
        }

    var text: String = ""
        set(value) {
            field = value
            // Every change is logged, including each keystroke.
            Utils.log("text change: $value")
        }

    private var speechOrbView: SpeechOrbView? = null
    private var speechRecognizer: SpeechRecognizer? = null
    private var isListening = false

    // Moving left from a key in the first column goes to the voice button
    private val focusSearchDelegate = object : FocusSearchDelegate {
        override fun focusSearch(direction: Int, defaultResult: View?): View? {
            if (direction == FOCUS_LEFT) {
                val focus = findFocus()
                if ((focus?.layoutParams as? ConstraintLayout.LayoutParams)?.leftToRight == R.id.voiceButton) {
                    return findViewById(R.id.voiceButton)
                }
            }
            return defaultResult
        }
    }

    /**
     * Property initializers run in declaration order before this block, so onButtonClick and
     * focusSearchDelegate already exist when assigning mode builds the first grid.
     */
    init {
        inflate(context, R.layout.view_keyboard, this)
        mode = Mode.EN

        findViewById<View>(R.id.modeButton).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                // Entering NUM remembers the current letter mode, and leaving NUM restores it;
                // lastMode starts as EN.
                mode = when (mode) {
                    Mode.EN, Mode.RU -> { lastMode = mode; Mode.NUM }
                    Mode.NUM -> lastMode
                }
            }
        })

        findViewById<View>(R.id.lngButton).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                // The language button is hidden in NUM, and in that mode it leaves the mode
                // unchanged.
                mode = when (mode) {
                    Mode.EN -> Mode.RU
                    Mode.RU -> Mode.EN
                    else -> mode
                }
            }
        })

        speechOrbView = findViewById(R.id.voiceButton)
        // Turns off clipping on the orb and the view groups nested in it, so their content can
        // draw beyond their bounds.
        clipChildren(speechOrbView)
        speechOrbView?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                permissionAndStartRecognition()
            }
        })

        findViewById<View>(R.id.backspaceButton).setOnClickListener {
            // Backspace drops the last character; with empty text nothing changes and onChange is
            // not called.
            if (text.isNotEmpty()) {
                text = text.substring(0, text.length - 1)
                onChange?.invoke()
            }
        }

        findViewById<View>(R.id.clearButton).setOnClickListener {
            if (text.isNotEmpty()) {
                text = ""
                onChange?.invoke()
            }
        }

        findViewById<View>(R.id.spaceButton).setOnClickListener {
            text += " "
            onChange?.invoke()
        }
    }

    /**
     * Any running session is cancelled on the old recognizer before it is replaced; passing null
     * disables speech input.
     */
    fun setSpeechRecognizer(recognizer: SpeechRecognizer?) {
        stopRecognition()
        speechRecognizer = recognizer
    }

    private fun permissionAndStartRecognition() {
        (context as? AppActivity)?.getPermission(Manifest.permission.RECORD_AUDIO) {
            if (it) startRecognition()
        }
    }

    private fun startRecognition() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        }

        speechRecognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {
                // Negative levels become 0 and others are scaled by ten and truncated, so 4.56 dB
                // gives 45.
                val newLevel = if (rmsdB < 0) 0 else (rmsdB * 10).toInt()
                speechOrbView?.setSoundLevel(newLevel)
            }
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onError(error: Int) {
                // A failed or empty session ends here, as it does after results.
                stopRecognition()
            }
            override fun onResults(bundle: Bundle?) {
                // The top result replaces the whole text rather than appending; an empty or
                // missing result leaves the text as it was.
                bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.getOrNull(0)?.let {
                    if (it.isNotEmpty()) {
                        text = it
                        onChange?.invoke()
                    }
                }
                stopRecognition()
            }
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })

        speechRecognizer?.startListening(intent)
        isListening = true
        speechOrbView?.showListening()
    }

    /**
     * Every call uses null-safe access, so with no recognizer it only clears the flag and resets
     * the orb.
     */
    fun stopRecognition() {
        speechRecognizer?.cancel()
        speechRecognizer?.setRecognitionListener(null)
        isListening = false
        speechOrbView?.showNotListening()
    }

    /**
     * Returns true when Back was used to end an active listening session, so the caller should not
     * handle it further.
     */
    fun backPressed(): Boolean {
        if (isListening) {
            stopRecognition()
            return true
        }
        return false
    }

    /**
     * Recurses through nested view groups so clipping is disabled at every level.
     */
    private fun clipChildren(viewGroup: ViewGroup?) {
        viewGroup?.clipChildren = false
        viewGroup?.clipToPadding = false
        viewGroup?.children?.forEach { child ->
            if (child is ViewGroup) {
                clipChildren(child)
                child.clipToPadding = false
            }
        }
    }
}
