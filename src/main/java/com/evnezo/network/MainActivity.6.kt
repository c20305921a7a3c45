package com.evnezo.network

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Only the radio button calls onSelect; the row itself does not respond to taps. SpaceBetween
 * pushes the label left and the button right, and Top alignment keeps the button level with the
 * first line of a wrapped label.
 */
@Composable
private fun Choice(text: String, selected: Boolean, onSelect: () -> Unit) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text(text); RadioButton(selected, onSelect) }

/**
 * The switch shows only the passed checked value, so the caller must store the Boolean given to
 * onCheckedChange or the toggle will not move.
 */
@Composable
private fun SettingSwitch(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text(text); Switch(checked, onCheckedChange) }

// Outlined text field colours in the app's palette; everything not set keeps the Material default.
@Composable
private fun mobileNodeTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = mnText,
    unfocusedTextColor = mnText,
    focusedContainerColor = mnPanel2,
    unfocusedContainerColor = mnPanel2,
    cursorColor = mnAccent,
    focusedBorderColor = mnAccent,
    unfocusedBorderColor = mnLine,
    focusedLabelColor = mnAccent,
    unfocusedLabelColor = mnMuted
)
