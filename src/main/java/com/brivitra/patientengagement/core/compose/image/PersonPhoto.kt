/*
 * Draws a circular avatar for a person from in-memory images only, meaning the ImageLoader cache
 * or the photo the data source carries, and never starts a network load. The circle's background
 * is the theme's first person colour, which shows behind the initial when there is no photo.
 */
package com.brivitra.patientengagement.core.compose.image

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.brivitra.patientengagement.core.images.ImageLoader
import com.brivitra.patientengagement.core.images.PersonPhotoDataSource
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider

/**
 * A person's cached photo in a circle, else the initial of their nickname; nothing without a person.
 */
@Composable
fun PersonPhoto(modifier: Modifier = Modifier, person: IPEPerson?) {
    // Nothing is composed for a null person.
    person ?: return
    // The data source carries no photo here, so only an image already cached under the person's
    // identifier key is found; a person without an identifier has no cache key and always gets the
    // initial.
    val photo = ImageLoader.getLocalImage(PersonPhotoDataSource(person, null, null))
    Box(
        modifier = modifier.clip(CircleShape)
            .background(PEThemeProvider.getCurrentTheme().getBrandedColor(IPETheme.BrandedColor.PERSON_COLOR_1)),
        contentAlignment = Alignment.Center
    ) {
        if (photo != null) {
            // Crop fills the circle with the photo.
            Image(bitmap = photo.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop)
        } else {
            // The first character of the nickname, uppercased; a null nickname leaves empty text
            // on the coloured circle.
            Text(text = person.nickname?.take(1)?.uppercase().orEmpty(), color = Color.White)
        }
    }
}
