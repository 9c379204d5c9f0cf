/*
 * Draws a full-width protection card whose colors and badge text follow a ShieldState.
 * shieldPaletteFor maps each state to theme colors and a string resource. ShieldStatusCard reads
 * the current NareaColors, picks that palette, and applies it to the card background and outline,
 * the status pill, and the switch track. The card keeps no state of its own: the caller passes
 * state, receives toggle requests through onToggle, and supplies the detail rows shown under the
 * header.
 */
package com.pritevo.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.R
import com.pritevo.app.ui.theme.LocalNareaColors
import com.pritevo.app.ui.theme.NareaColors

/** 보호 상태별 채움·테두리·글자색과 배지 문구를 고른다. */
fun shieldPaletteFor(state: ShieldState, c: NareaColors): ShieldPalette = when (state) {
    // ON and OFF each reuse one color for two palette slots, while PARTIAL takes separate warning
    // and attentionText colors.
    ShieldState.ON -> ShieldPalette(c.secureFill, c.secure, c.secure, R.string.shield_state_on)
    ShieldState.PARTIAL -> ShieldPalette(c.attentionFill, c.warning, c.attentionText, R.string.shield_state_partial)
    ShieldState.OFF -> ShieldPalette(c.threatFill, c.threat, c.threat, R.string.shield_state_off)
}

/**
 * 메인 위젯 카드: 제목 · 상태 배지 · ON/OFF 스위치 · 콘텐츠 슬롯.
 *
 * @param title 카드 헤더의 위젯 이름
 * @param state 현재 보호 상태 (OFF는 스위치 꺼짐, ON/PARTIAL은 스위치 켜짐)
 * @param onToggle 사용자가 스위치로 보호를 켜/끌 때 호출 (`true`=켬, `false`=끔)
 * @param content 헤더 아래에 채우는 위젯별 상세 행들
 */
@Composable
fun ShieldStatusCard(
    title: String,
    state: ShieldState,
    onToggle: (Boolean) -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The palette is read from the composition local, so the card follows whatever NareaColors the
    // surrounding theme provides.
    val c = LocalNareaColors.current
    val s = shieldPaletteFor(state, c)
    val fill = s.fill
    val border = s.border

    // The card and the badge share one fill and border color, so the pill matches its card and is
    // set off from it only by its shape.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = fill),
        border = BorderStroke(1.5.dp, border),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // weight(1f) gives this column all the width the switch does not use, which keeps
                // the switch against the right edge.
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = c.text)
                    // RoundedCornerShape(50) is 50 percent corners, which makes a pill. The inner
                    // padding comes after background and border, so the space lies inside the
                    // drawn pill.
                    val label = stringResource(s.label)
                    // 상태 배지: 상태색 채움 + 테두리의 알약 모양
                    Text(
                        label,
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .background(s.fill, RoundedCornerShape(50))
                            .border(1.dp, s.border, RoundedCornerShape(50))
                            .padding(horizontal = 10.dp, vertical = 2.dp),
                        color = s.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // 스위치: ON/PARTIAL=켜짐, OFF=꺼짐. 켜진 트랙은 상태 글자색을 쓴다.
                Switch(
                    checked = state != ShieldState.OFF,
                    onCheckedChange = onToggle,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = c.onFill,
                        checkedTrackColor = s.ink,
                    ),
                )
            }
            // content runs in this ColumnScope, so callers' rows stack below the header with an 8
            // dp gap.
            Column(modifier = Modifier.padding(top = 8.dp)) {
                content()
            }
        }
    }
}
