/*
 * Shows a modal dialog where the user picks one of two target modes with radio buttons and types
 * decimal values into text fields. The field text lives in remembered state for as long as the
 * dialog stays composed. Pressing Apply parses all three strings and hands distance, time and pace
 * to onSetTargets in that order. Cancel and any outside dismiss go to onDismiss. Apply does not
 * call onDismiss, so closing the dialog after applying is left to the caller.
 */
package com.example.gpsboatspeed.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun TargetDialog(
    onDismiss: () -> Unit,
    onSetTargets: (Double, Double, Double) -> Unit
) {
    // Value 0 selects distance-in-time and 1 selects pace. Switching modes only hides the other
    // mode's fields. Their text is kept and still sent on Apply.
    var selectedOption by remember { mutableIntStateOf(0) }
    
    // Distance in Time
    var distStr by remember { mutableStateOf("") }
    // Input is held as raw strings so partial entries like "5." can be typed; numbers are parsed
    // only when Apply is pressed.
    var timeStr by remember { mutableStateOf("") }
    
    // Target Pace
    var paceStr by remember { mutableStateOf("") }

    // Apply treats blank or unparsable text as 0.0, e.g. distance "10", time "" and pace "abc"
    // give onSetTargets(10.0, 0.0, 0.0).
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Set Targets") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Option 1: Distance in Time
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    RadioButton(selected = selectedOption == 0, onClick = { selectedOption = 0 })
                    Text("Distance in Time", modifier = Modifier.padding(start = 8.dp))
                }
                // The distance and time fields are composed only while option 0 is selected.
                if (selectedOption == 0) {
                    // Each field gets weight(1f), so the two share the row width equally with 8 dp
                    // between them.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        OutlinedTextField(
                            value = distStr, onValueChange = { distStr = it },
                            label = { Text("Target Distance (km)") }, modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                        )
                        OutlinedTextField(
                            value = timeStr, onValueChange = { timeStr = it },
                            label = { Text("In Time (min)") }, modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Option 2: Target Pace
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    RadioButton(selected = selectedOption == 1, onClick = { selectedOption = 1 })
                    Text("Target Pace (min/km)", modifier = Modifier.padding(start = 8.dp))
                }
                // The pace field appears only for option 1 and fills the full width.
                if (selectedOption == 1) {
                    OutlinedTextField(
                        value = paceStr, onValueChange = { paceStr = it },
                        label = { Text("Target Pace (min/km)") }, modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val dist = distStr.toDoubleOrNull() ?: 0.0
                val time = timeStr.toDoubleOrNull() ?: 0.0
                val pace = paceStr.toDoubleOrNull() ?: 0.0
                onSetTargets(dist, time, pace)
            }) {
                // Apply reports the values even when every field is empty, in which case it sends
                // three zeros.
                Text("Apply")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel reuses the same onDismiss callback as an outside tap.
                Text("Cancel")
            }
        }
    )
}
