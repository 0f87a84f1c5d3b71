/*
 * A calculator soft keyboard: it inflates a keyboard layout, styles and wires every button, and
 * turns each click into an edit on the current input connection. Keys are told apart by their
 * label text, not their id, so changing a label in the layout changes what the key does. "=", "AC"
 * and "f(x)" pass the last 999 characters before the cursor through formatExpression, which pulls
 * out the trailing arithmetic expression of the last line and balances its brackets. "=" evaluates
 * it with Keval and appends the result, "AC" deletes it, and "f(x)" shows it; any exception on
 * these three paths shows an "Error" toast instead.
 */
package me.quadeno.calc4key

import android.graphics.Color
import android.inputmethodservice.InputMethodService
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.Toast
import com.notkamui.keval.Keval
import java.text.DecimalFormat
import kotlin.math.abs

/**
 * The service is itself the click listener that initUIButton attaches to each key.
 */
class Calc4KeyIME : InputMethodService(), View.OnClickListener {

    override fun onCreateInputView(): View {
        val mKeyboardView = layoutInflater.inflate(R.layout.keyboard_layout, null)
        mKeyboardView.setBackgroundColor(Color.BLACK)
        // Buttons are styled and wired here, before the view is handed to the system.
        initUI(mKeyboardView)
        return mKeyboardView
    }

    override fun onClick(v: View) {
        val ic: InputConnection = currentInputConnection
        // Clicks from views that are not Buttons are ignored.
        val btn = v as? Button ?: return
        val btnText = btn.text.toString()
        // "enter" and "⏎" both insert a newline; the typographic "−" label is committed as an
        // ASCII hyphen for Keval to parse.
        when (btnText) {
            "enter" -> {
                ic.commitText("\n", 1)
            }
            "space" -> ic.commitText(" ", 1)
            "=" -> {
                try {
                    val expr = formatExpression(
                        ic.getTextBeforeCursor(999, 0).toString()
                    )

                    val ans = Keval.eval(expr)
                    // Pattern "#" with up to 12 fraction digits prints whole results without a
                    // fraction, e.g. 6.0 as "6", while 2.5 stays "2.5".
                    val df = DecimalFormat("#")
                    df.maximumFractionDigits = 12

                    // The result is appended after the typed text rather than replacing it;
                    // formatExpression later keeps only what follows the last "=", so pressing "="
                    // again evaluates the shown result.
                    ic.commitText(" = ${df.format(ans)}", 1)
                } catch (e: Exception) {
                    Toast.makeText(applicationContext, "Error", Toast.LENGTH_SHORT).show()
                }
            }
            "AC" -> {
                try {
                    val expr = formatExpression(
                        ic.getTextBeforeCursor(999, 0).toString()
                    )
                    // Deletes the expression as it was typed, counted back from the cursor: with
                    // its spaces and the blanks after it, and without the brackets that the
                    // balancing added: the longest tail of the last line, spaces aside, whose
                    // length plus its unmatched brackets is expr.length.
                    val text = ic.getTextBeforeCursor(999, 0).toString()
                    val typed = text.trimEnd().substringAfterLast('\n').replace(" ", "")
                    // Tries tails from longest to shortest; e.g. typed "2x(3+1" gives expr
                    // "2*(3+1)" of length 7, and the full 6-character tail has one unmatched "(",
                    // so 6 + 1 = 7 and size is 6. If no tail matches, first throws and the catch
                    // shows "Error".
                    val size = (typed.length downTo 0).first {
                        val tail = typed.takeLast(it)
                        it + abs(tail.count { c -> c == '(' } - tail.count { c -> c == ')' }) ==
                            expr.length
                    }
                    // The smallest such count is taken, so spaces in front of the expression stay
                    // in place.
                    val count = (0..text.length).first {
                        text.takeLast(it).trimEnd().replace(" ", "").length == size
                    }
                    ic.deleteSurroundingText(count, 0)
                } catch (e: Exception) {
                    Toast.makeText(applicationContext, "Error", Toast.LENGTH_SHORT).show()
                }
            }
            "f(x)" -> {
                try {
                    val expr = formatExpression(
                        ic.getTextBeforeCursor(999, 0).toString()
                    )
                    // Only displays the extracted expression; the text is left untouched.
                    Toast.makeText(applicationContext, expr, Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(applicationContext, "Error", Toast.LENGTH_SHORT).show()
                }
            }
            "+/-" -> {
                // Inserted as a multiplication, which formatExpression turns into "*(-1)".
                ic.commitText("x(-1)", 1)
            }
            "−" -> {
                ic.commitText("-", 1)
            }
            "⏎" -> {
                ic.commitText("\n", 1)
            }
            "⌫" -> {
                // With nothing selected, one character before the cursor is removed; with a
                // selection, committing empty text replaces it.
                if (TextUtils.isEmpty(ic.getSelectedText(0))) {
                    ic.deleteSurroundingText(1, 0)
                } else {
                    ic.commitText("", 1)
                }
            }
            else -> ic.commitText(btnText, 1)
        }
    }

    /**
     * Returns a Keval-ready string for the text before the cursor, which may come out empty when
     * no digit, point or bracket is found.
     */
    private fun formatExpression(s: String): String {
        var expr = s.trim()
        var exprList = expr.split('\n')
        if (exprList.size > 1) {
            expr = exprList.last()
        } //take last line
        // skip leading characters until a digit, decimal point or opening bracket
        while ((expr.isNotEmpty()) && (!"1234567890.(".contains(expr.first(), ignoreCase = true))
        ) {
            // A leading minus sign is also dropped here, e.g. "-5+2" becomes "5+2".
            expr = expr.drop(1)
        }

        // Replacing "x" first means it no longer counts as a letter in the scan below.
        expr = expr.replace("x", "*", ignoreCase = true)
            .replace("×", "*", ignoreCase = true)
            .replace("÷", "/", ignoreCase = true)

        // Text up to and including the last letter is dropped.
        val index = expr.indexOfLast { it.isLetter() }
        // For example "ab3*4" becomes "3*4".
        expr = if (index > -1)
            expr.drop(index + 1)
        else
            expr

        expr = expr.replace(" ", "")

        // Only one leading ")" is removed.
        if (expr.startsWith(")"))
            expr = expr.drop(1)

        // For example "1+2=3" keeps "3", and "(1+2)(3)" keeps "3)", which the balancing below
        // turns into "(3)".
        for (i in listOf("=", ")(")) {
            exprList = expr.split(i)
            if (exprList.size > 1)
                expr = exprList.last()
        }

        // balance the brackets
        val lcount = expr.count{ it == '('}
        val rcount = expr.count {it ==')'}
        // A surplus of "(" is closed at the end and a surplus of ")" is opened at the start, e.g.
        // "(3+1" becomes "(3+1)".
        val dcount = lcount - rcount
        if (dcount>0) {
            repeat (dcount){
                expr = "$expr)"
            }
        } else if (dcount<0) {
            repeat (-dcount){
                expr = "($expr"
            }
        }

        return expr
    }

    /**
     * Four rows of six keys are set up in the same way.
     */
    private fun initUI(mKeyboardView: View) {
        initUIRow1(mKeyboardView)
        initUIRow2(mKeyboardView)
        initUIRow3(mKeyboardView)
        initUIRow4(mKeyboardView)
    }

    private fun initUIRow1(mKeyboardView: View) {
        initUIButton(R.id.btnAC, mKeyboardView)
        initUIButton(R.id.btn7, mKeyboardView)
        initUIButton(R.id.btn8, mKeyboardView)
        initUIButton(R.id.btn9, mKeyboardView)
        initUIButton(R.id.btnDiv, mKeyboardView)
        initUIButton(R.id.btnEqual, mKeyboardView)
    }

    private fun initUIRow2(mKeyboardView: View) {
        initUIButton(R.id.btnLeftBracket, mKeyboardView)
        initUIButton(R.id.btn4, mKeyboardView)
        initUIButton(R.id.btn5, mKeyboardView)
        initUIButton(R.id.btn6, mKeyboardView)
        initUIButton(R.id.btnMultiply, mKeyboardView)
        initUIButton(R.id.btnDel, mKeyboardView)
    }

    private fun initUIRow3(mKeyboardView: View) {
        initUIButton(R.id.btnRightBracket, mKeyboardView)
        initUIButton(R.id.btn1, mKeyboardView)
        initUIButton(R.id.btn2, mKeyboardView)
        initUIButton(R.id.btn3, mKeyboardView)
        initUIButton(R.id.btnMinus, mKeyboardView)
        initUIButton(R.id.btnEnter, mKeyboardView)
    }

    private fun initUIRow4(mKeyboardView: View) {
        initUIButton(R.id.btnFx, mKeyboardView)
        initUIButton(R.id.btn0, mKeyboardView)
        initUIButton(R.id.btnAddMinus, mKeyboardView)
        initUIButton(R.id.btnDecimal, mKeyboardView)
        initUIButton(R.id.btnAdd, mKeyboardView)
        initUIButton(R.id.btnSpace, mKeyboardView)
    }

    /**
     * Colours and text size are looked up by id, so a new key needs entries in the three lookups
     * below or it falls to their defaults.
     */
    private fun initUIButton(id: Int, layout: View) {
        val btn = layout.findViewById<Button>(id)
        btn.setBackgroundColor(backGroundKey(id))
        btn.setTextColor(foreGroundKey(id))
        btn.setTextSize(sizeKey(id))
        btn.setOnClickListener(this@Calc4KeyIME)
    }

    /**
     * The four operator keys share one background, AC and = each have their own, and all other
     * keys get a grey default.
     */
    private fun backGroundKey(id: Int): Int {
        return when (id) {
            R.id.btnAC -> Color.parseColor("#fe4539")
            R.id.btnDiv -> Color.parseColor("#fe9e0a")
            R.id.btnMultiply -> Color.parseColor("#fe9e0a")
            R.id.btnMinus -> Color.parseColor("#fe9e0a")
            R.id.btnAdd -> Color.parseColor("#fe9e0a")
            R.id.btnEqual -> Color.parseColor("#0884ff")
            else -> Color.parseColor("#6a6b6a")
        }
    }

    /**
     * Digit keys get their own text colour; every other key is white.
     */
    private fun foreGroundKey(id: Int): Int {
        return when (id) {
            R.id.btn7 -> Color.parseColor("#fe8001")
            R.id.btn8 -> Color.parseColor("#fe8001")
            R.id.btn9 -> Color.parseColor("#fe8001")
            R.id.btn4 -> Color.parseColor("#fe8001")
            R.id.btn5 -> Color.parseColor("#fe8001")
            R.id.btn6 -> Color.parseColor("#fe8001")
            R.id.btn1 -> Color.parseColor("#fe8001")
            R.id.btn2 -> Color.parseColor("#fe8001")
            R.id.btn3 -> Color.parseColor("#fe8001")
            R.id.btn0 -> Color.parseColor("#fe8001")
            else -> Color.parseColor("#ffffff")
        }
    }

    /**
     * These keys get smaller text than the 32 default; setTextSize(float) reads the value in sp.
     */
    private fun sizeKey(id: Int): Float {
        return when (id) {
            R.id.btnAC -> 22.0f
            R.id.btnEnter -> 16.0f
            R.id.btnFx -> 16.0f
            R.id.btnDel -> 20.0f
            R.id.btnSpace -> 16.0f
            R.id.btnAddMinus -> 20.0f
            else -> 32.0f
        }
    }


    companion object {
        private const val TAG = "Calc4KeyIMService"

    }
}
