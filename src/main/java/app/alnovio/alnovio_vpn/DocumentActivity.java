/*
 * Shows one of four bundled HTML documents from the "documents" asset folder in a WebView, chosen
 * by the EXTRA_DOCUMENT_TYPE string extra. getHtmlForDocument maps the exact title to a file name
 * and reads that asset into a string, which onCreate loads as text/html. An unknown title yields a
 * "Document not found" page and a read error yields a page with the title and an error message.
 */
package app.alnovio.alnovio_vpn;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;

public class DocumentActivity extends AppCompatActivity {
    /**
     * Its value must equal one of the switch labels exactly.
     */
    public static final String EXTRA_DOCUMENT_TYPE = "document_type";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_document);

        String documentType = getIntent().getStringExtra(EXTRA_DOCUMENT_TYPE);

        WebView webView = findViewById(R.id.webView);
        webView.loadData(getHtmlForDocument(documentType), "text/html", "UTF-8");
    }

    private String getHtmlForDocument(String documentType) {
        try {
            String filename;
            // Matching is exact and case-sensitive, so "privacy policy" falls through to the
            // not-found page.
            switch(documentType) {
                case "Privacy Policy":
                    filename = "privacy_policy.html";
                    break;
                case "Terms of Service":
                    filename = "terms_of_service.html";
                    break;
                case "DMCA Policy":
                    filename = "dmca_policy.html";
                    break;
                case "Acceptable Use Policy":
                    filename = "acceptable_use.html";
                    break;
                default:
                    return "<html><body><h1>Document not found</h1></body></html>";
            }

            InputStream is = getAssets().open("documents/" + filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            return new String(buffer);
        } catch (IOException e) {
            // The title is inserted into the markup as given.
            return "<html><body><h1>" + documentType + "</h1><p>Error loading document</p></body></html>";
        }
    }
}
