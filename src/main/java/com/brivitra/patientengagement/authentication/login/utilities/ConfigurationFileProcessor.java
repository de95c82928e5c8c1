/*
 * Turns a login configuration file's bytes into a LoginConfigurationFile. process wraps the body
 * and delegates to getResponse, and turns a null result into a WebParseError failure. getResponse
 * reads the whole stream as UTF-8 text and keeps that text as the cache string. It then walks the
 * XML start tags with a pull parser, filling the banner fields and the three item lists. The
 * result is returned only if a LoginConfiguration element was seen.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.util.Xml;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Reads a login configuration file:
 * {@code <LoginConfiguration><Banner Text IsWarning MoreInfoUri/><LoginMethod Name Uri IconUrl/>
 * <LoginFeature .../><SupportFeature .../></LoginConfiguration>}.
 */
public class ConfigurationFileProcessor implements IWebResponseProcessor<LoginConfigurationFile> {
    @Override
    public LoginConfigurationFile process(byte[] body, Map<String, List<String>> headerFields) throws WebServiceFailedException {
        LoginConfigurationFile file = getResponse(new ByteArrayInputStream(body), headerFields);
        if (file == null) {
            throw new WebServiceFailedException(WebServiceExceptionType.WebParseError, "Unreadable login configuration file");
        }
        return file;
    }

    /**
     * @return the file read from the stream; null when it is not a login configuration file
     */
    @Nullable
    public LoginConfigurationFile getResponse(InputStream stream, @Nullable Map<String, List<String>> headerFields) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until the stream reports end of data (-1).
            for (int read; (read = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
            // The decoded text feeds the parser and is also what the cache stores, so a cached
            // copy can be parsed the same way later.
            String text = bytes.toString(StandardCharsets.UTF_8.name());
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            LoginConfigurationFile file = new LoginConfigurationFile(text);
            // Tags are matched wherever they appear and in any order. For example, a file with
            // LoginMethod tags but no LoginConfiguration tag yields null.
            boolean isConfiguration = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // Read for every start tag before the switch. A missing attribute gives null, so
                // an item may have a null name, URI or icon.
                String name = parser.getAttributeValue(null, "Name");
                String uri = parser.getAttributeValue(null, "Uri");
                String icon = parser.getAttributeValue(null, "IconUrl");
                switch (parser.getName()) {
                    case "LoginConfiguration":
                        isConfiguration = true;
                        break;
                    // A later Banner tag overwrites an earlier one. IsWarning is true only for
                    // "true" in any letter case; a missing attribute gives false.
                    case "Banner":
                        file.bannerText = parser.getAttributeValue(null, "Text");
                        file.bannerIsWarning = Boolean.parseBoolean(parser.getAttributeValue(null, "IsWarning"));
                        file.bannerMoreInfoUri = parser.getAttributeValue(null, "MoreInfoUri");
                        break;
                    case "LoginMethod":
                        // Items keep their document order, and duplicates are kept.
                        file.methods.add(new LoginMethod(name, uri, icon));
                        break;
                    case "LoginFeature":
                        file.features.add(new LoginFeature(name, uri, icon));
                        break;
                    case "SupportFeature":
                        file.supportFeatures.add(new LoginFeature(name, uri, icon));
                        break;
                    default:
                        break;
                }
            }
            return isConfiguration ? file : null;
        } catch (Exception e) {
            return null;
        }
    }
}
