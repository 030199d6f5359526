/*
 * Builds a password input with a show/hide button as HTML and JavaScript strings. field supplies
 * the markup and script wires up the button, matching the two by the ids source-password and
 * password-toggle, so both belong on the same page.
 */
package com.lanmelix.mgtv;

final class PasswordControls {
    static String field(String label, int maxLength) {
        return "<label for=source-password>" + label + "</label>" +
                "<div class=password-row><input id=source-password name=pass type=password maxlength=" + maxLength +
                " autocomplete=off autocapitalize=off autocorrect=off spellcheck=false>" +
                "<button type=button id=password-toggle aria-controls=source-password aria-pressed=false " +
                "aria-label='Show password'><svg aria-hidden=true width=22 height=22 viewBox='0 0 24 24'>" +
                "<path fill=currentColor d='M12 5C7 5 3 8 1 12c2 4 6 7 11 7s9-3 11-7c-2-4-6-7-11-7zm0 11a4 4 0 1 1 0-8 4 4 0 0 1 0 8z'/>" +
                "</svg><span>Show</span></button></div>";
    }
    /**
     * Returns a self-running script that does nothing if either element is missing. Each click
     * flips the input between password and text, and keeps aria-pressed, aria-label and the
     * button's word in step.
     */
    static String script() {
        return "(()=>{const t=document.getElementById('password-toggle'),p=document.getElementById('source-password');" +
                "if(!t||!p)return;t.addEventListener('click',()=>{const show=p.type==='password';" +
                "p.type=show?'text':'password';t.setAttribute('aria-pressed',String(show));" +
                "t.setAttribute('aria-label',show?'Hide password':'Show password');" +
                "t.querySelector('span').textContent=show?'Hide':'Show';});})();";
    }
}
