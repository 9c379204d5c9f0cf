/*
 * Shows a conversation as a scrolling column of large text lines in one given color. Lines marked
 * as the user's are bold and right-aligned, all others normal and left-aligned. The list scrolls
 * to its last line whenever the number of lines changes.
 */
package com.pritevo.app.proactive

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pritevo.app.companion.CompanionMessage

/**
 * The popup's conversation: Narea's lines on the left, the host's own words on the right in bold.
 * The newest line stays in view.
 */
@Composable
fun PopupConversationView(lines: List<CompanionMessage>, color: Color, modifier: Modifier = Modifier) {
    val state = rememberLazyListState()
    // Keyed on the line count, so the scroll reruns only when a line is added or removed, not when
    // a line's text changes. The empty check keeps it from scrolling to index -1.
    LaunchedEffect(lines.size) { if (lines.isNotEmpty()) state.animateScrollToItem(lines.size - 1) }
    LazyColumn(
        state = state,
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Items have no key, so each row is identified by its position in the list.
        items(lines) { line ->
            Text(
                text = line.text,
                style = MaterialTheme.typography.headlineSmall,
                color = color,
                fontWeight = if (line.fromUser) FontWeight.Bold else FontWeight.Normal,
                textAlign = if (line.fromUser) TextAlign.End else TextAlign.Start,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
