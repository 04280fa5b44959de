/*
 * Builds an HTML page that posts the ZipLine enrollment form as soon as the page loads. The form's
 * action is the configured enrollment URL. Its fields are hidden inputs built from a static
 * content list of name/value pairs, and each value is resolved as an expression first. The post
 * targets the iframe named ZipLforms inside the page, so the enrollment response shows within that
 * frame.
 */
package zipline

import app.core.JsonData
import app.data.util.StringUtils
import app.ui.UiUtils

class ZipLineEnrollmentPage {

    companion object {
        private fun loadEnrollmentFields(): JsonData {
            val fields = "|~ StaticContent.ZiplineEnrollmentFields.Container.EnrollmentFieldsContainer ~|"
            return UiUtils.parseNameValues(fields)
        }

        private fun enrollmentUrl(): String = StringUtils.resolve("|~ CurrentAppConfig.zipLineEnrollmentURL ~|")

        private fun hiddenField(name: String, value: String): String {
            // The configured value is evaluated as an expression with a null context rather than
            // copied as literal text.
            val resolvedValue = StringUtils.resolveExpression(value, null)
            return """
                <input type="hidden" name="$name" value="$resolvedValue">
                """
        }

        private fun buildFieldsHtml(): String {
            val enrollmentFields = loadEnrollmentFields()
            // Each name/value pair yields one hidden input, in the order the keys iterator returns
            // them.
            val keys = enrollmentFields.keys()
            var html = ""
            while (keys.hasNext()) {
                val key = keys.next()
                html += hiddenField(key, enrollmentFields.getString(key))
            }
            return html
        }

        /**
         * The URL and fields are read again on every call; the onload submit relies on the form
         * name submitForm, and the form target must match the iframe name ZipLforms.
         */
        fun buildHtml(): String {
            return """
        <!DOCTYPE html>
        <html>
        <body onload="document.forms['submitForm'].submit()">

        <div id="ZipLforms" style="position: absolute;top:0px;width: 100%;height: 100%;border: none;padding: 5px;margin: 0 auto;overflow: hidden;-ms-overflow-x: hidden;-ms-overflow-y: hidden;">
        <iframe name="ZipLforms" src="" style="width: 100%;height: 100%;border: 0; padding: 0;visibility: visible;overflow: hidden;"></iframe>
        </div>
        <form action="
        ${enrollmentUrl()}
        " name="submitForm" id="submitForm" method="post" target="ZipLforms" Iframe="enroll" >
        ${buildFieldsHtml()}

        </form>


        </body>
        </html>
        """
        }

    }
}
