/*
 * Unit tests pin the rules of URL checking, push tags and parsing, bounded reads and the chooser's
 * image check, each with small hand-made inputs whose expected results show the rule.
 */
package ru.cynovex.app

import android.content.Intent
import android.webkit.WebChromeClient
import app.push.PushPayload
import app.push.UrlChecker
import java.io.ByteArrayInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import parser.PushPayloadParser
import ru.cynovex.app.push.BoundedByteRead
import ru.cynovex.app.ui.MainActivity

class RulesTest {
    @Test
    fun urlCheckerSchemesAndHosts() {
        // Leading spaces are dropped and case is lowered; an empty scheme or one starting with a
        // digit gives null.
        assertEquals("mailto", UrlChecker.getScheme(" MailTo:a@b.c"))
        assertNull(UrlChecker.getScheme(":x"))
        assertNull(UrlChecker.getScheme("1a:x"))

        // Own site means https and shop.example or a subdomain of it, in any case; lookalike hosts
        // are rejected.
        assertTrue(UrlChecker.isOwnSiteUrl("https://shop.example/catalog"))
        assertTrue(UrlChecker.isOwnSiteUrl("https://m.SHOP.example/"))
        assertFalse(UrlChecker.isOwnSiteUrl("http://shop.example/"))
        assertFalse(UrlChecker.isOwnSiteUrl("https://myshop.example/"))
        assertFalse(UrlChecker.isOwnSiteUrl("https://shop.example.evil.com/"))

        // A URL without a scheme still yields a host but is not the own site, while social-media
        // matching accepts it.
        assertEquals("shop.example", UrlChecker.getHost("shop.example/x"))
        assertFalse(UrlChecker.isOwnSiteUrl("shop.example/x"))
        assertTrue(UrlChecker.isSocialMediaUrl("vk.com/shop"))
    }

    @Test
    fun pushTagPrefersOrderThenCampaign() {
        // Order pushes tag by the trimmed order id; a blank id falls back to the campaign, and
        // with neither, to title|body.
        val payload = PushPayload("T", "B", null, "c1", null, "ORDER_STATUS", " 42 ", "paid")
        assertEquals("order:42", payload.getTag())
        assertEquals("push:c1", payload.copy(orderId = " ").getTag())
        assertEquals("push:T|B", payload.copy(type = null, campaignId = null).getTag())
    }

    @Test
    fun parserFallsBackAndDropsBlanks() {
        // A blank title takes the second argument, an empty link becomes null, and a missing
        // image_url takes the fourth argument, which a sent image_url overrides.
        val fields = mapOf("title" to " ", "body" to "", "notification_href" to "", "campaign_id" to "c1", "push_type" to "order_status", "order_id" to "7", "order_status" to "sent")
        val payload = PushPayloadParser.parse(fields, "Заголовок", null, "https://shop.example/i.png")
        assertEquals(PushPayload("Заголовок", "", null, "c1", "https://shop.example/i.png", "order_status", "7", "sent"), payload)
        assertEquals("https://shop.example/own.png", PushPayloadParser.parse(mapOf("image_url" to "https://shop.example/own.png"), null, null, "x").imageUrl)
    }

    @Test
    fun boundedReadLimits() {
        // -1 means the size is unknown and passes, as does exactly the limit; one byte more fails.
        // A stream longer than the limit reads as null.
        assertFalse(BoundedByteRead.isDeclaredSizeTooLarge(-1, 10))
        assertFalse(BoundedByteRead.isDeclaredSizeTooLarge(10, 10))
        assertTrue(BoundedByteRead.isDeclaredSizeTooLarge(11, 10))
        assertArrayEquals(ByteArray(10), BoundedByteRead.readAtMost(ByteArrayInputStream(ByteArray(10)), 10))
        assertNull(BoundedByteRead.readAtMost(ByteArrayInputStream(ByteArray(20_000)), 10_000))
    }

    @Test
    fun acceptsImagesOnlyForImageTypes() {
        // Only the accept types matter here; any image type passes regardless of case, and null
        // params fail.
        fun params(vararg types: String) =
            object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf(*types)
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent()
            }
        assertTrue(MainActivity.acceptsImages(params("application/pdf", "IMAGE/JPEG")))
        assertFalse(MainActivity.acceptsImages(params("application/pdf")))
        assertFalse(MainActivity.acceptsImages(null))
    }
}
