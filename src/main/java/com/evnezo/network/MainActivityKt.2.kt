package com.evnezo.network

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Sign-in and register form; reports the authenticated session through the callback.
@Composable
private fun AuthScreen(modifier: Modifier, authenticated: (String) -> Unit) {
  // Tied to this composition, so a pending request is cancelled when the screen leaves
  // composition, and loading is then never reset.
  val scope = rememberCoroutineScope()
  // Held with remember, so these values survive recomposition but not activity recreation.
  var register by remember { mutableStateOf(value = false) }
  var email by remember { mutableStateOf(value = "") }
  var password by remember { mutableStateOf(value = "") }
  var message by remember { mutableStateOf<String?>(value = null) }
  var loading by remember { mutableStateOf(value = false) }
  // Resolved here during composition because stringResource cannot be called from the onClick
  // lambda below.
  val authError = stringResource(R.string.auth_error)
  Column(modifier = modifier.fillMaxSize().background(mnBg).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      // A null description marks the logo as decorative for accessibility services.
      Image(painter = painterResource(R.drawable.mobilenode_mark), contentDescription = null, modifier = Modifier.size(54.dp))
      Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = "Android Cloud", color = mnAccent, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.labelLarge)
        Text(text = stringResource(R.string.android_compute_node), fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineSmall)
      }
    }
    Card(modifier = Modifier.fillMaxWidth(), colors = mobileNodeCardColors(), border = mobileNodeCardBorder()) {
      Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text(text = stringResource(R.string.auth_intro), color = mnMuted)
        OutlinedTextField(value = email, onValueChange = { email = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Email") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true, colors = mobileNodeTextFieldColors())
        OutlinedTextField(value = password, onValueChange = { password = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, colors = mobileNodeTextFieldColors())
        message?.let { text ->
          Text(text = text, color = MaterialTheme.colorScheme.error)
        }
        Button(onClick = {
          if (email.isNotBlank() && password.length >= 8) {
            loading = true
            scope.launch {
              // The register flag is read when the coroutine runs, and whatever string the chosen
              // call returns goes straight to the callback.
              authenticated(if (register) EvneZoApi.register(email, password) else EvneZoApi.login(email, password))
              loading = false
            }
          } else {
            message = authError
          }
        }, modifier = Modifier.fillMaxWidth().height(48.dp), enabled = !loading) {
          Text(if (loading) stringResource(R.string.authenticating) else stringResource(if (register) R.string.create_account else R.string.sign_in))
        }
        TextButton(onClick = { message = "Password recovery is available from the web client. This Android node never changes account credentials locally." }, modifier = Modifier.fillMaxWidth()) {
          Text("Forgot password?")
        }
        // Switching between register and sign-in clears any shown message so an earlier error does
        // not carry over.
        OutlinedButton(onClick = { register = !register; message = null }, modifier = Modifier.fillMaxWidth(), border = mobileNodeCardBorder(), content = { Text(if (register) stringResource(R.string.have_account_sign_in) else stringResource(R.string.no_account_create)) })
      }
    }
  }
}
