package com.ak.addmedia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Label inside the Clear Media button: a small circular progress indicator
 * while clearing is in progress, plain text otherwise.
 */
@Composable
fun RowScope.ClearMediaLabel(isClearing: MutableState<Boolean>) {
    // Reading value here subscribes this composable, so flipping the flag recomposes the label.
    if (isClearing.value) {
        // Fixed 24dp size keeps the indicator small inside the button while it spins.
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        Text(text = stringResource(R.string.clear_media))
    }
}
