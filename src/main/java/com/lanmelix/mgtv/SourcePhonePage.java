/*
 * Builds the HTML page a phone opens to send source details to the TV, plus the inline script that
 * drives it. The script posts the form URL-encoded to the page's own path and polls that path plus
 * "/status" to learn whether the TV received it. It turns each HTTP status into a message in the
 * status element while keeping the user's entries. The sending and done flags stop a submit and a
 * poll from overlapping, and stop any further action once the TV confirms receipt.
 */
package com.lanmelix.mgtv;

final class SourcePhonePage {
    /**
     * The token is written twice: as a hidden field sent back with the POST, and as the script
     * nonce, which lets the inline script run only where the page's Content-Security-Policy names
     * the same value. The ZIP pattern accepts an empty value or exactly five digits, and the
     * connections field only takes whole numbers from 1 to 4.
     */
    static String content(String token) {
        return "<h1>Connect your TV source</h1>"
                + "<p>Phone and TV must use the same home network. Enter your details here; the TV connects by itself.</p>"
                + "<form id=source-form method=post autocomplete=off>"
                + "<input type=hidden name=token value='" + token + "'>"
                + "<label>Server address or M3U link<input name=base type=text inputmode=url required maxlength=4096 "
                + "autocapitalize=none autocorrect=off spellcheck=false placeholder='server.com:8080 or your M3U link'></label>"
                + "<label>Username<input name=user maxlength=256 autocapitalize=off autocorrect=off autocomplete=off spellcheck=false></label>"
                + PasswordControls.field("Password", 1024)
                + "<p class=hint>Leave login fields empty when your complete link already includes access details.</p>"
                + "<label>Home ZIP code <span class=optional>\u00b7 optional, US only</span>"
                + "<input name=zip inputmode=numeric pattern='([0-9]{5})?' maxlength=5></label>"
                + "<p class=hint>Puts your local channels first. Leave it blank if you're outside the US. You can set it later on the TV in Settings \u2192 Local area.</p>"
                + "<label>Subscription connections<input name=connections type=number min=1 max=4 value=1 required></label>"
                + "<button>Send details to TV</button></form>"
                + "<p id=source-status class=status role=status aria-live=polite data-state=waiting>Ready to send. Your saved TV setup is unchanged.</p>"
                + "<p class=hint>This temporary local HTTP form sends directly to your TV. It does not store credentials in browser storage "
                + "or relay them through an MG Media server.</p>"
                + "<script nonce='" + token + "'>" + SCRIPT + "</script>";
    }

    /**
     * request aborts after 10 s and parses JSON only when the Content-Type says so, otherwise
     * returning null. Success requires submitted === true and state 'RECEIVED'. Polling runs at
     * load, every 5 s, and stops after 60 checks, about five minutes. The invalid listener uses
     * the capture phase because invalid events do not bubble. On 409 the status is fetched again,
     * since the TV may already hold the details. On 400 the server's message is shown only for
     * VALIDATION_ERROR, and only listed field names get focus. The button re-enables unless done.
     */
    private static final String SCRIPT = "(()=>{'use strict';"
            + "const f=document.getElementById('source-form'),b=f.querySelector('button:not([type=button])'),"
            + "s=document.getElementById('source-status');let sending=false,done=false,timer=null,checks=0;"
            + "function state(k,t){s.dataset.state=k;s.textContent=t;}"
            + "function stop(){clearTimeout(timer);timer=null;}"
            + "function accepted(v){if(v.submitted===true&&v.state==='RECEIVED'){done=true;stop();"
            + "f.hidden=true;state('received','Details received on your TV. Select Connect on the TV "
            + "to verify and review your source.');return true;}return false;}"
            + "async function request(path,options){const c=new AbortController(),"
            + "t=setTimeout(()=>c.abort(),10000);try{const r=await fetch(path,Object.assign({"
            + "cache:'no-store',signal:c.signal},options));return {code:r.status,"
            + "value:(r.headers.get('Content-Type')||'').includes('application/json')?await r.json():null};}"
            + "finally{clearTimeout(t);}}"
            + "function expired(){stop();state('expired','This QR session expired. Generate a new QR "
            + "code on the TV. Your entries remain here.');}"
            + "function network(){stop();state('network','Could not confirm delivery to the TV. Your "
            + "entries remain here. Check the TV form before retrying; keep both devices on the same "
            + "home network.');}"
            + "async function check(){if(done||sending)return;try{"
            + "const r=await request(location.pathname+'/status');if(done||sending)return;"
            + "if(r.code===410){expired();return;}if(r.code!==200){network();return;}"
            + "if(accepted(r.value))return;if(++checks<60)timer=setTimeout(check,5000);"
            + "}catch(e){if(!done&&!sending)network();}}"
            + "f.addEventListener('invalid',e=>{e.preventDefault();const messages={"
            + "base:'Enter a complete HTTP or HTTPS source address.',"
            + "zip:'A ZIP code is 5 digits. Fix it, or leave it blank to skip.',"
            + "connections:'Enter subscription connections as a whole number from 1 to 4.'};"
            + "state('validation',messages[e.target.name]||"
            + "'Check the highlighted field. Your entries remain here.');"
            + "e.target.setAttribute('aria-invalid','true');e.target.focus();},true);"
            + "f.addEventListener('input',e=>{if(e.target.matches('input'))"
            + "e.target.removeAttribute('aria-invalid');});"
            + "f.addEventListener('submit',async e=>{e.preventDefault();if(sending||done)return;stop();"
            + "sending=true;b.disabled=true;s.dataset.code='';state('sending','Sending details to your TV\u2026');"
            + "try{const r=await request(location.pathname,{method:'POST',headers:{"
            + "'Content-Type':'application/x-www-form-urlencoded','Accept':'application/json'},"
            + "body:new URLSearchParams(new FormData(f)).toString()});"
            + "if(r.code===200&&accepted(r.value))return;"
            + "if(r.code===409){const status=await request(location.pathname+'/status');"
            + "if(status.code===200&&accepted(status.value))return;}"
            + "if(r.code===410)expired();else if(r.code===403)state('session','This QR request was rejected. "
            + "Generate a new QR code on the TV and open it in your phone browser. Your entries remain here.');"
            + "else if(r.code===409)state('session','The TV is no longer accepting this form. Generate a new "
            + "QR code on the TV. Your entries remain here.');"
            + "else if(r.code===400){const v=r.value;s.dataset.code=v&&v.code||'';state('validation',v&&"
            + "v.state==='VALIDATION_ERROR'?v.message:'The TV could not read these details. Reload the "
            + "current QR page and try again. Your entries remain here.');"
            + "if(v&&['base','user','pass','zip','connections'].includes(v.field)){const field=f.elements"
            + ".namedItem(v.field);field.setAttribute('aria-invalid','true');field.focus();}}"
            + "else if(r.code===413)state('validation','These details are too long. Check the source link. "
            + "Your entries remain here.');else network();}"
            + "catch(e){network();}finally{sending=false;if(!done)b.disabled=false;}});"
            + "check();})();";
}
