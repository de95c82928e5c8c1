/*
 * Builds the onboarding welcome screen in Compose. It layers a background, which is either a
 * wrapping horizontally scrolling image or a branded splash, under a logo, a card of acceptance
 * checkboxes and an access button that is enabled only once every required document is accepted.
 * The acceptance states live in file-level lateinit properties that welcomeView reassigns on each
 * composition, so acceptEula and acceptPrivacyPolicy only work after welcomeView has composed. A
 * coroutine advances a saved scroll offset, and the Canvas reads it on every draw. Component APIs
 * are fetched by key from the shared provider, and a null result is treated as absent or
 * unbranded.
 */
package com.brivitra.patientengagement.onboarding.views

import android.app.Activity
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import com.brivitra.patientengagement.core.compose.MyChartTextSegmentAttribute
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import com.brivitra.patientengagement.onboarding.R
import com.brivitra.patientengagement.onboarding.ui.OnboardingEulaUtil
import kotlinx.coroutines.delay
import kotlin.math.ceil

/**
 * Shared between the composable and the accept functions below; they hold the same MutableState
 * objects the checkboxes toggle, so setting them from outside recomposes the button's enabled
 * state.
 */
private lateinit var eulaAccepted: MutableState<Boolean>
private lateinit var privacyPolicyAccepted: MutableState<Boolean>
@Composable
fun welcomeView(brandedSplash: Boolean? = null, acceptAction: () -> Unit) {
	val appComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(
		ComponentAPIKey.Application,
		IApplicationComponentAPI::class.java
	)

	val context = LocalContext.current

	// Starts as true when no EULA acceptance is required, so in that case the button at the bottom
	// waits only on the privacy policy.
	eulaAccepted = rememberSaveable { mutableStateOf(!OnboardingEulaUtil.eulaAcceptanceRequired) }
	privacyPolicyAccepted = rememberSaveable { mutableStateOf(false) }
	// Defaults to stopped when the system reduce-animations setting is on; being saveable, the
	// user's play or pause choice survives activity recreation.
	val animationEnabled = rememberSaveable { mutableStateOf(!AccessibilityUtil.isReduceAnimationsEnabled(context)) }

	// Back presses are ignored on the welcome screen.
	BackHandler(enabled = true, onBack = {})

	BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
		// Recomputed on every pass of the constraints block; a landscape-like box (width greater
		// than height) gets tighter spacing and a shorter card.
		val isWide = remember { mutableStateOf(false) }
		isWide.value = maxWidth > maxHeight

		// A missing application API counts as unbranded.
		val isBranded = appComponentAPI?.isBrandedApp() == true

		// if the app is branded, we hide the animation and show the branding splash image instead.
		animatedBg(animate = animationEnabled.value, isBranded)

		// The play/pause control only exists for the scrolling background, so branded apps with a
		// still splash never show it.
		if (!isBranded) {
			Box(
				modifier = with(SystemBarsUtils) { Modifier.addEdgeToEdgePadding(null) }
					.padding(8.dp)
					.align(Alignment.BottomEnd),
				contentAlignment = Alignment.BottomEnd
			) {
				// The icon and its label show the action a tap will take: pause while animating,
				// play while stopped.
				Image(
					painter = painterResource(if (animationEnabled.value) R.drawable.pause_in_circle else R.drawable.play_in_circle),
					contentDescription = context.getString(if (animationEnabled.value) R.string.wp_onboarding_pause_button else R.string.wp_onboarding_play_button),
					modifier = Modifier
						.size(48.dp)
						.clickable { animationEnabled.value = toggle(animationEnabled.value) }
				)
			}
		}

		Column(
			modifier = with(SystemBarsUtils) { Modifier.addEdgeToEdgePadding(null) }
				.padding(horizontal = 24.dp)
				.fillMaxSize(),
			horizontalAlignment = Alignment.CenterHorizontally
		) {
			// Logo, card and button share the remaining height by weight, for example .2 to .85
			// when tall and .25 to .85 when wide.
			Spacer(modifier = Modifier.height(if (isWide.value) 16.dp else 48.dp))

			welcomeScreenLogo(modifier = Modifier.weight(if (isWide.value) .25f else .2f))

			Column(
				modifier = Modifier
					.weight(.85f)
					.semantics(mergeDescendants = false) {},
				horizontalAlignment = Alignment.Start
			) {
				Spacer(modifier = Modifier.padding(top = if (isWide.value) 8.dp else 16.dp))

				// Card is capped at 50% of the outer box height, or 45% when wide; anything taller
				// scrolls inside the inner column.
				Box(
					modifier = Modifier
						.width(416.dp)
						.heightIn(0.dp, if (isWide.value) this@BoxWithConstraints.maxHeight * .45f else this@BoxWithConstraints.maxHeight * .5f)
						.background(Color(1f, 1f, 1f, .75f), RoundedCornerShape(8.dp))
						.padding(4.dp),
					contentAlignment = Alignment.TopStart
				) {
					Column(
						modifier = Modifier.verticalScroll(rememberScrollState()),
						horizontalAlignment = Alignment.Start
					) {
						// the EULA is optional, we only need to show it if it's required.
						if (OnboardingEulaUtil.eulaAcceptanceRequired) {
							// The row's checkbox and its text act separately: the box flips the
							// shared state, and the text runs this callback to open the document.
							documentCheckbox(eulaAccepted, DocumentType.EULA, { openEulaContents(context) })
							Spacer(modifier = Modifier.height(16.dp))
						}

						documentCheckbox(privacyPolicyAccepted, DocumentType.PRIVACY_POLICY, { openPrivacyContents(context) })
					}
				}

				Spacer(modifier = Modifier.padding(bottom = if (isWide.value) 8.dp else 16.dp))
				// With a branded splash, a blank white 48 by 384 dp box takes the button's place
				// and acceptAction is not wired to anything.
				if (brandedSplash == true) {
					BoxWithConstraints(
						modifier = Modifier
							.height(48.dp)
							.width(384.dp)
							.background(Color.White)
							.align(Alignment.CenterHorizontally)
					) {
					}
				} else {
					// Both must be true; eulaAccepted is already true when no EULA is required
					// (see its initial value above).
					val buttonEnabled = eulaAccepted.value && privacyPolicyAccepted.value
					// Falls back to an empty name when the application API is missing.
					val appName = appComponentAPI?.getAppDisplayName(context) ?: ""
					accessButton(
						enabled = buttonEnabled,
						brandName = appName,
						action = acceptAction,
						modifier = Modifier
							.width(384.dp)
							.align(Alignment.CenterHorizontally)
							.padding(horizontal = 8.dp)
					)
				}
			}
		}
	}
}

// Mark the document as accepted and close the hosting activity.
fun acceptEula(context: Context) {
	// Throws UninitializedPropertyAccessException if welcomeView has not composed yet, because the
	// lateinit property is still unset.
	eulaAccepted.value = true
	finishActivity(context)
}

/**
 * Same precondition as acceptEula: welcomeView must have composed before this is called.
 */
fun acceptPrivacyPolicy(context: Context) {
	privacyPolicyAccepted.value = true
	finishActivity(context)
}


// finish the activity if we were created from it.
fun finishActivity(context: Context) {
	(context as? Activity)?.finish()
}

// checkbox row for accepting a document.
@Composable
private fun documentCheckbox(state: MutableState<Boolean>, type: DocumentType, onClick: () -> Unit) {
	// The API is looked up again here instead of being passed in; the display name may be null and
	// is still passed as a format argument.
	val context = LocalContext.current
	val appComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(
		ComponentAPIKey.Application,
		IApplicationComponentAPI::class.java
	)
	val appDisplayName = appComponentAPI?.getAppDisplayName(context)

	// As a traversal group, screen readers treat the checkbox and its text as a unit.
	Row(
		modifier = Modifier
			.fillMaxWidth()
			.semantics(mergeDescendants = false) {
				// this marks the row as a traversal group so the textview and the checkbox are read together.
				isTraversalGroup = true
			},
		verticalAlignment = Alignment.CenterVertically,
		horizontalArrangement = Arrangement.Start
	) {
		val documentName = when (type) {
			DocumentType.EULA -> context.getString(R.string.wp_onboarding_eula_name)
			DocumentType.PRIVACY_POLICY -> context.getString(R.string.wp_onboarding_privacy_name)
		}
		val documentAcknowledgeLabel = when (type) {
			DocumentType.EULA -> context.getString(R.string.wp_onboarding_welcome_eula_checkbox, documentName, appDisplayName)
			DocumentType.PRIVACY_POLICY -> context.getString(R.string.wp_privacy_policy_acknowledge_checkbox_label, documentName, appDisplayName)
		}

		// The label is passed in along with the document name as the substring to style, a plain
		// Body template and an underlined Link template for that substring.
		val segments = MyChartTextSegment.styleSubstringInText(
			documentAcknowledgeLabel,
			documentName,
			MyChartTextSegment("", FontRamp.Body, listOf()),
			MyChartTextSegment("", FontRamp.Link, listOf(MyChartTextSegmentAttribute.UNDERLINE))
		)

		val axLabel = when (type) {
			DocumentType.EULA -> context.getString(R.string.wp_onboarding_welcome_eula_checkbox, documentName, appDisplayName)
			DocumentType.PRIVACY_POLICY -> context.getString(R.string.wp_privacy_policy_acknowledge_checkbox_label, documentName, appDisplayName)
		}
		val axClickLabel = when (type) {
			DocumentType.EULA -> context.getString(R.string.wp_onboarding_ax_welcome_view_eula, documentName, appDisplayName)
			DocumentType.PRIVACY_POLICY -> context.getString(R.string.wp_onboarding_ax_welcome_view_privacy, documentName, appDisplayName)
		}

		val checked = state.value
		val checkboxColors = CheckboxDefaults.colors(
			checkedColor = Color(0xFF4080FF)
		)
		// The 1.6 scale enlarges the checkbox; traversalIndex -1 sorts it ahead of the text inside
		// the row's traversal group.
		val modifier = Modifier
			.scale(1.6f)
			.padding(end = 4.dp)
			.semantics(mergeDescendants = false) {
				contentDescription = axLabel
				role = Role.Checkbox
				// read the checkbox before the text.
				traversalIndex = -1f
			}
		// Writes straight into the shared state, so checking the box can enable the access button
		// without any callback.
		Checkbox(checked, { state.value = !state.value }, modifier, colors = checkboxColors)

		// Announced as a button with its own description, separate from the checkbox label.
		val textModifier = Modifier
			.semantics(mergeDescendants = false) {
				contentDescription = axClickLabel
				role = Role.Button
			}

		MyChartText(
			segments,
			modifier = textModifier.clickable(onClick = onClick)
		)
	}
}

// flag to keep the background still if the app is branded.
@Composable
fun animatedBg(animate: Boolean, isBranded: Boolean) {
	// The animate key restarts the effect on every play/pause toggle. isBranded is not a key, so
	// the loop uses the value captured when the effect started.
	val myChartRefComponentAPI =
		ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
	// tracks how far we have scrolled for the background.
	val scrollOffset = rememberSaveable { mutableDoubleStateOf(0.0) }

	// this handles making it not move if the app is branded.
	LaunchedEffect(animate) {
		// Each tick adds 0.25 dp of offset about every 33 ms, roughly 7.5 dp per second.
		// Cancelling the effect at delay stops the loop.
		while (animate && !isBranded) {
			delay(33)
			scrollOffset.doubleValue += 0.25
		}
	}

	BoxWithConstraints(
		modifier = Modifier
			.fillMaxSize()
			// this keeps the scrolling image from displaying on screen beyond the bounds of the dialog.
			.clipToBounds()
	) {
		val isWide = remember { mutableStateOf(false) }
		// flag the background for scaling differences
		isWide.value = maxWidth > maxHeight
		// A branded app shows its splash bitmap cropped to fill the box and only paints the status
		// bar when edge-to-edge is enabled.
		if (isBranded) {
			val logo = myChartRefComponentAPI?.brandingSplashImage
			if (SystemBarsUtils.isEdgeToEdgeEnabled) {
				// Branded app - use its splash image as status bar background
				(logo as BitmapDrawable).bitmap.asImageBitmap()
					.apply { SystemBarsUtils.ApplyImageBackgroundToStatusBar(this) }
			}
			Image(
				(logo as BitmapDrawable).bitmap
					.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop
			)
		} else {
			// An unbranded background always paints the status bar from the same bitmap.
			val myChartLogo = ImageBitmap.imageResource(R.drawable.onboarding_welcome_background)
				.apply { SystemBarsUtils.ApplyImageBackgroundToStatusBar(this) }
			val imageSize = IntSize(myChartLogo.width, myChartLogo.height)

			// backdrop image canvas, scrolling the image horizontally and wrapping around.
			Canvas(
				modifier = Modifier
					.fillMaxSize()
					.clipToBounds()
			) {
				// how far we've scrolled, kept within the image width.
				val offset = (scrollOffset.doubleValue * density).toInt() % imageSize.width
				// extra pixels to apply vertically.
				val bleed = (2 * density).toInt()
				// Fits the image to the canvas height first; if the scaled width would then fall
				// short, the image is fitted to the width instead and leftMargin -1 marks that
				// case. Example: a 500 px tall, 500 px wide image on a 1080 by 1000 canvas gives
				// scale 2, which is only 1000 px wide, so scale becomes 2.16.
				var scale = size.height.toDouble() / imageSize.height
				val leftMargin: Int
				if (imageSize.width * scale < size.width) {
					scale = size.width.toDouble() / imageSize.width
					leftMargin = -1
				} else {
					leftMargin = 0
				}

				// these three shapes are the right side of the visible image,
				// a duplicate from the start for the left side,
				// and the right edge of the duplicate on the left side, to avoid transition visuals.
				val firstStart = IntOffset(offset, 0)
				val firstSize = IntSize(imageSize.width - offset, imageSize.height)
				val duplicatedSize = IntSize(offset, imageSize.height)
				// Continuing the example, verticalSize is ceil(500 * 2.16) = 1080.
				val verticalSize = ceil(imageSize.height * scale).toInt()
				// In the width-fitted case the whole overflow is shifted up, so diff 80 with bleed
				// 4 gives y = -84; otherwise y is just -bleed.
				val firstStamp = run {
					val diff = verticalSize.toDouble() - size.height
					IntOffset(0, -(if (leftMargin == -1) ceil(diff).toInt() else leftMargin) - bleed)
				}
				// The main slice is drawn bleed pixels taller at each end, for example 1080 + 8 =
				// 1088.
				val duplicStamp = IntSize(
					ceil(firstSize.width * scale).toInt(),
					(verticalSize + bleed * 2)
				)
				// The wrapped slice starts one pixel inside the end of the main slice so no gap
				// shows at the seam.
				val marginStamp = run {
					IntOffset(duplicStamp.width - 1, firstStamp.y)
				}
				val edgeStamp = run {
					IntSize(ceil(duplicatedSize.width * scale).toInt(), duplicStamp.height)
				}

				// Draws the source from offset to the image's right edge scaled into duplicStamp.
				// Example: density 2 and scrollOffset 300 give offset 600 % 500 = 100, so a 400 px
				// slice becomes ceil(400 * 2.16) = 864 px wide.
				drawImage(myChartLogo, firstStart, firstSize, firstStamp, duplicStamp)
				if (offset >= 0) {
					// Draws the first offset pixels of the image, 100 px scaled to 216 in the
					// example, to the right of the main slice at x 863.
					drawImage(myChartLogo, IntOffset.Zero, duplicatedSize, marginStamp, edgeStamp)
				}
			}
		}
	}
}

/**
 * Uses the display name from the ref API here, while welcomeView takes it from the application
 * API.
 */
@Composable
fun welcomeScreenLogo(modifier: Modifier) {
	val myChartRefComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
	val applicationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
	val context = LocalContext.current
	val appDisplayName = myChartRefComponentAPI?.getAppDisplayName(context)
	val brandingLogo = myChartRefComponentAPI?.brandingWelcomeLogo

	Box(
		modifier = modifier,
		contentAlignment = Alignment.TopStart
	) {
		// Branded apps replace the logo with their own.
		if (applicationComponentAPI != null && applicationComponentAPI.isBrandedApp() && brandingLogo != null) {
			// The branded logo is used only when the app is branded and a logo resource is
			// actually provided; otherwise the default drawable is used with the same description.
			Image(
				painterResource(brandingLogo),
				contentDescription = context.getString(R.string.wp_onboarding_ax_welcome_logo, appDisplayName),
				modifier = Modifier.fillMaxSize()
			)
		} else {
			Image(
				painterResource(R.drawable.welcome_screen_logo), // the Canvas backdrop is behind this
				contentDescription = context.getString(R.string.wp_onboarding_ax_welcome_logo, appDisplayName),
				modifier = Modifier.fillMaxSize()
			)
		}
	}
}

// the actual button
@Composable
fun accessButton(enabled: Boolean, brandName: String, action: () -> Unit, modifier: Modifier) {
	// The factory runs once per view, so the text, brand name and click action are fixed when the
	// button is created; only the disabled flag is refreshed through update.
	AndroidView(
		factory = { context ->
			CoreButton(context).apply {
				setType(CoreButton.ButtonType.STANDARD)
				text = context.getString(R.string.wp_onboarding_access_button, brandName)
				priority = ButtonPriority.PRIMARY
				tone = ButtonTone.POSITIVE
				setDisabled(!enabled)
				setOnClickListener {
					action.invoke()
				}
			}
		}, modifier = modifier.semantics(mergeDescendants = false) {
			role = Role.Button
		}, update = { button ->
			button.setDisabled(!enabled)
		})
}

/**
 * Used by the play/pause control to flip the animation flag.
 */
fun toggle(value: Boolean): Boolean = !value
