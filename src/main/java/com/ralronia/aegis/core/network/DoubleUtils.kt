package com.ralronia.aegis.core.network

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.abs

internal object DoubleUtils {

    /*
    Rounds to the given number of significant digits (HALF_UP) and pads with
    trailing zeros until the digit count reaches that number.
     */
    internal fun roundToPrecision(number: Double, decimal: Int): Double {
        // A zero or negative precision returns the input unchanged.
        if (decimal <= 0) return number
        // Zero has no significant digits, so it is built directly as "0." plus decimal-1 zeros;
        // either way the result is the Double 0.0.
        if (number == 0.0) {
            return if (decimal == 1) {
                "0.0".toDouble()
            } else {
                ("0." + "0".repeat(decimal - 1)).toDouble()
            }
        }
        val immediateString = roundHalfUp(number, decimal)

        // The sign is stripped before counting so that "-" does not count as a digit.
        val sign = immediateString.startsWith("-")
        var roundedString = if (sign) {
            immediateString.substring(1)
        } else {
            immediateString
        }

        // Example: 2.5 rounded to 4 digits gives "2.5", which is 2 digits, so two zeros are
        // appended to give "2.500". Once converted back to Double these zeros are lost.
        val countRemaining = decimal - roundedString.replace(".","").length
        if (countRemaining > 0) {
            if (!roundedString.contains(".")) {
                roundedString += "."
            }
            roundedString += "0".repeat(countRemaining)
        }
        return if (sign) {
            ("-"+roundedString).toDouble()
        } else roundedString.toDouble()
    }

    private fun roundHalfUp(value: Double, scale: Int): String {
        // value.toString() is used instead of BigDecimal(double) so that 0.1 stays 0.1 rather than
        // its full binary expansion.
        val newValue = BigDecimal(value.toString())
        return newValue.round(MathContext(scale, RoundingMode.HALF_UP))
            .toPlainString()
    }

    internal fun countDecimals(inputNumber: Double): Int {
        // counts the digits left once trailing zeros are stripped
        // if input number is 0. we do not have additional precision to fill. so return 0
        if (inputNumber == 0.0) return 0
        val number = abs(inputNumber) // ignore effect of -ve
        val decimalVal = BigDecimal(number.toString())
        // Leading zeros are counted as well, for example 0.05 gives "0.05" and returns 3.
        return decimalVal.stripTrailingZeros().toPlainString().replace(".","").length
    }

    internal fun toDisplayString(number: Double): String {
        // Whole numbers print without a decimal point. Other values use the default locale, so the
        // separator may be a comma.
        return if (number % 1 == 0.0) {
            number.toInt().toString() // Display as integer
        } else {
            String.format("%.1f", number) // Display with 1 decimal place
        }
    }
}
