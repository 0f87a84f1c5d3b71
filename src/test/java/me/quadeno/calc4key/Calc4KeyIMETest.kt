/*
 * Exercises the calculator keyboard service under Robolectric. Each test builds the service's
 * input view, binds it to a plain EditText through the service's input-method interface, clicks
 * buttons found by their labels, and then checks the field text or the latest toast. The setup
 * runs before every test, so each test gets a fresh service and field and no state carries over.
 */
package me.quadeno.calc4key

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.view.inputmethod.InputMethodInfo
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Calc4KeyIMETest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var keyboard: View
    private lateinit var field: EditText

    @Before
    fun bind() {
        val ime = Robolectric.setupService(Calc4KeyIME::class.java)
        keyboard = ime.onCreateInputView()
        field = EditText(app)
        (ime.onCreateInputMethodInterface() as InputMethod)
            .startInput(field.onCreateInputConnection(EditorInfo()), EditorInfo())
    }

    /**
     * Walks the view tree depth-first and collects Buttons in child order; a Button is returned
     * without looking inside it.
     */
    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun press(vararg labels: String) =
        labels.forEach { label -> buttons(keyboard).single { it.text == label }.performClick() }

    private fun type(text: String) {
        field.setText(text)
        // Moves the caret to the end so the next key appends instead of inserting at the start.
        field.setSelection(text.length)
    }

    private fun text() = field.text.toString()

    @Test
    fun hostFindsTheInputMethod() {
        val found = app.packageManager.queryIntentServices(
            Intent("android.view.InputMethod"), PackageManager.GET_META_DATA
        ).single()
        assertEquals(Calc4KeyIME::class.java.name, found.serviceInfo.name)
        assertEquals("android.permission.BIND_INPUT_METHOD", found.serviceInfo.permission)
        // Reads the label from the manifest entry, the way the system picker would show it.
        assertEquals("Calc4Key", InputMethodInfo(app, found).loadLabel(app.packageManager))
    }

    @Test
    fun showsTheKeypad() {
        assertEquals(Color.BLACK, (keyboard.background as ColorDrawable).color)
        val keys = buttons(keyboard)
        assertEquals(24, keys.size)
        assertTrue(keys.all { it.hasOnClickListeners() })
    }

    @Test
    fun typesEachKeyLabel() {
        press("7", "8", "9", "÷", "(", "4", "5", "6", "×", ")", "1", "2", "3", "−", "0")
        press("+/-", ".", "+", "space", "⏎")
        // Pressing "+/-" after "0" inserts "x(-1)", "−" commits an ASCII minus, and "space" and
        // "⏎" insert a space and a newline.
        assertEquals("789÷(456×)123-0x(-1).+ \n", text())
    }

    @Test
    fun deletesCharacterOrSelection() {
        press("1", "2", "⌫")
        assertEquals("1", text())
        type("123")
        field.setSelection(0, 2)
        press("⌫")
        assertEquals("3", text())
    }

    @Test
    fun evaluatesAndAppendsResult() {
        press("1", "+", "2", "=")
        assertEquals("1+2 = 3", text())
    }

    @Test
    fun evaluatesOnlyTheLastExpression() {
        press("9", "⏎", "2", "+", "3", "=", "×", "2", "=")
        // The second "=" evaluates only "5×2", the earlier result followed by the new keys, and
        // gives 10.
        assertEquals("9\n2+3 = 5×2 = 10", text())
        type("I paid 12 and you 30+5")
        press("=")
        // The words before "30+5" are ignored.
        assertTrue(text().endsWith("30+5 = 35"))
        type("×2+3")
        press("=")
        // A leading "×" does not cause a failure; the value is 5, the same as "2+3".
        assertEquals("×2+3 = 5", text())
    }

    @Test
    fun balancesBracketsAndNegates() {
        press("(", "2", "+", "3", "=")
        // An unclosed bracket is tolerated, and an unmatched closing bracket on the next case
        // still gives 10.
        assertEquals("(2+3 = 5", text())
        type("2+3)×2")
        press("=")
        assertEquals("2+3)×2 = 10", text())
        type("5")
        press("+/-", "=")
        assertEquals("5x(-1) = -5", text())
    }

    @Test
    fun formatsWithoutZeroFractionAndTwelveDecimals() {
        press("3", ".", "5", "+", "3", ".", "5", "=")
        assertEquals("3.5+3.5 = 7", text())
        type("1÷3")
        press("=")
        // 1÷3 shows twelve digits after the point.
        assertTrue(text().endsWith(".333333333333"))
    }

    @Test
    fun failedEvaluationShowsErrorAndInsertsNothing() {
        press("2", "+", "=")
        assertEquals("2+", text())
        // A failed evaluation leaves the text as it was and shows "Error" in a toast.
        assertEquals("Error", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clearDeletesTheCurrentExpression() {
        press("9", "⏎", "1", "+", "2", "AC")
        assertEquals("9\n", text())
        type("9\n(1 + 2\n")
        press("AC")
        // A trailing newline does not end the expression: the unfinished "(1 + 2" line is cleared
        // with it, which leaves "9\n".
        assertEquals("9\n", text())
    }

    @Test
    fun showsTheFormattedExpression() {
        press("1", "space", "×", "(", "2", "f(x)")
        // The space is dropped, "×" becomes "*", and the open bracket is closed in the toast.
        assertEquals("1*(2)", ShadowToast.getTextOfLatestToast())
    }
}
