/*
 * Supplies the built-in shield rule set as one JSON document, kept in a single string constant for
 * other code to read and parse. The document has top-level "schema", "version" and "stage" fields,
 * then "lists" of lowercase trigger phrases in Dutch, English, German and Spanish. Next come
 * "thresholds", brand tokens with the domains each brand owns, URL shorteners, and the empty
 * arrays "trustedSenders", "blockedHosts" and "scamNumberPrefixes". Last is "attackForms", where
 * each form has an id, a category, a "requireUnknownSender" flag and "all", "any" and "none"
 * phrase groups; some forms also carry "requiresForeignLink" or a free-text "_note". The object
 * has no state besides this constant and takes no input.
 */
package com.pritevo.app.shield.rules

/**
 * The built-in shield rules as a JSON document.
 */
internal object BuiltInShieldRulesJson {
    /**
     * The JSON is written as a raw string, so Kotlin applies no escapes and the text holds each
     * backslash exactly as typed. A JSON parser then decodes the pattern "\\bmaak\\b" to the regex
     * \bmaak\b, and the "\n" inside a "_note" becomes a real line break. trimIndent() removes the
     * blank first line after the opening quotes and the blank last line before the closing quotes.
     * Because "{" and "}" both sit at column zero, the shared indent is zero and no inner line
     * changes. The stored value therefore starts with "{" and ends with "}". The value is computed
     * once, when the object is first used.
     */
    val TEXT: String =
        """
{
  "schema": 1,
  "version": 5,
  "stage": "active",
  "issuedAt": "2026-11-27T00:00:00Z",
  "lists": {
    "otpWords": ["verificatiecode", "verificatie code", "bevestigingscode", "beveiligingscode", "inlogcode", "logincode", "eenmalige code", "sms-code", "sms code", "authenticatiecode", "verification code", "security code", "login code", "one-time code", "one time code", "auth code", "passcode", "otp", "bestätigungscode", "sicherheitscode", "verifizierungscode"],
    "otpSafeWarnings": ["deel deze code nooit", "deel de code nooit", "deel deze code niet", "deel de code niet", "deel deze nooit", "deel deze niet", "geef deze code nooit", "geef de code nooit", "geef deze code niet", "deel hem nooit", "deel hem niet", "nooit delen", "niet delen", "deel deze code met niemand", "geef deze code aan niemand", "never share this code", "do not share this code", "don't share this code", "niemals teilen", "nicht weitergeben", "geben sie diesen code niemals"],
    "otpMoneyDisqualifiers": ["transfer", "wire", "send money", "gift card", "pay", "payment", "refund", "tax refund", "cashback", "prize", "won", "lottery", "inheritance", "overmaken", "overboeken", "betalen", "betaling", "cadeaubon", "cadeaukaart", "geld sturen", "geld transfer", "geld overmaken", "iban", "geld lenen", "geld voorschieten", "geld nodig", "geld kwijt", "winst", "uitkering", "erfenis", "bonus", "inleg", "beslag", "incasso", "incassobureau", "boete", "schuld", "vordering", "aanmaning", "notariskosten", "vrijgavekosten", "administratiekosten", "commissie", "aanslag", "spooknota", "überweisen", "geld transferieren", "geld senden", "bezahlen", "zahlung", "gewinn", "rückzahlung", "erbschaft", "erbe"],
    "otpDisqualifiers": ["stuur de", "stuur deze", "stuur die", "stuur hem", "stuur mij", "stuur me", "geef de", "geef deze", "geef die", "geef mij", "geef me", "deel de", "deel deze", "deel die", "doorsturen", "stuur door", "geef door", "doorgeven", "bevestig je betaling", "bevestig de betaling", "voer de code in op", "naar onze medewerker", "aan onze medewerker", "bel ons", "bel direct", "klik", "send the", "send this", "send me", "forward the", "share the", "share this", "give me the", "confirm your payment", "call us", "click", "senden sie", "weiterleiten", "teilen sie", "geben sie", "kun je me de", "kun je mij de", "kan je me de", "kan je mij de", "kunt u mij de", "kun je deze", "kun je die", "kannst du mir die", "kannst du mir den", "can you send me", "can you forward"],
    "urgency": ["urgent", "right now", "immediately", "don't delay", "asap", "hurry", "quickly", "before 5pm", "before 6pm", "within the hour", "today", "now", "at once", "dringend", "spoedig", "spoed", "meteen", "nu meteen", "vandaag nog", "zo snel mogelijk", "niet uitstellen", "onmiddellijk", "einde van de dag", "haast", "snel", "vlug", "direct", "gauw", "laatste herinnering", "uiterlijk voor", "binnen de genoemde termijn", "voorkom blokkering", "hersteltermijn", "sofort", "eilig", "dringend", "schnell", "eil", "jetzt", "gleich", "augenblicklich", "unverzüglich", "im augenblick", "noch heute", "heute noch", "asap", "urgente", "ahora mismo", "inmediatamente", "de inmediato", "cuanto antes", "lo antes posible", "no lo demore", "rapido", "rápido", "deprisa", "hoy mismo", "antes de las", "ultimo aviso", "último aviso", "plazo", "evite el bloqueo"],
    "money": ["transfer", "wire", "send money", "gift card", "bank", "iban", "pay", "payment", "card", "money", "urgent payment", "refund", "tax refund", "cashback", "prize", "won", "lottery", "inheritance", "overmaken", "overboeken", "betalen", "betaling", "cadeaubon", "cadeaukaart", "geld sturen", "geld transfer", "geld overmaken", "bankrekening", "rekeningnummer", "iban", "euro", "geld lenen", "geld voorschieten", "geld nodig", "geld kwijt", "betaalkaart", "creditcard", "winst", "uitkering", "erfenis", "bonus", "erfte", "erfpacht", "inleg", "beslag", "incasso", "incassobureau", "boete", "schuld", "vordering", "aanmaning", "notariskosten", "vrijgavekosten", "administratiekosten", "commissie", "aanslag", "spooknota", "überweisen", "geld transferieren", "geld senden", "bezahlen", "zahlung", "bankverbindung", "iban", "konto", "kreditkarte", "geldkarte", "geld", "geldtransfer", "gewinn", "bonus", "rückzahlung", "erbschaft", "erbe", "transferencia", "transferir", "enviar dinero", "tarjeta regalo", "tarjeta de regalo", "banco", "cuenta bancaria", "numero de cuenta", "número de cuenta", "pagar", "pago", "dinero", "reembolso", "devolucion", "devolución", "premio", "loteria", "lotería", "herencia", "necesito dinero", "prestame", "préstame", "your account", "uw account", "je account", "jouw account"],
    "valuables": ["horloge", "horloges", "sieraad", "sieraden", "juweel", "juwelen", "ring", "ringen", "ketting", "kettingen", "armband", "armbanden", "goud", "gouden", "zilver", "zilveren", "edelmetaal", "edelmetalen", "diamant", "diamanten", "munt", "munten", "muntenverzameling", "gold", "silver", "jewellery", "jewelry", "watch"],
    "valuablesRequestMarkers": ["stuur", "sturen", "opsturen", "stuur op", "geef", "geven", "afgeven", "breng", "brengen", "leen", "lenen", "uitlenen", "overhandig", "kun je", "kan je", "kunt u", "mag ik", "ik heb nodig", "heb ik nodig", "wil je", "wilt u"],
    "moneyAskMarkers": ["overmaken", "over te maken", "overboeken", "over te boeken", "storten", "überweisen", "überweise", "send money", "transfer money", "wire money", "tikkie", "betaalverzoek", "betaalverzoekje", "cadeaubon", "cadeaubonnen", "cadeaukaart", "tegoedbon", "giftcard", "gift card", "gutschein", "voorschieten", "voor te schieten", "schiet je voor", "schiet even voor", "ik heb geld nodig", "ik heb dringend geld nodig", "heb ik geld nodig", "euro sturen", "euro opsturen", "geld sturen", "geld opsturen", "send me money", "wire me", "invest now", "invest with me"],
    "readerAskMarkers": ["send me", "send us", "dm me", "message me", "text me", "contact me on", "click the link", "click this link", "click here", "tap the link", "claim your", "claim now", "connect your wallet", "seed phrase", "recovery phrase", "private key", "verify your account", "verify your identity", "log in to", "login to", "your password", "your pin code", "start investing", "guaranteed return", "guaranteed profit", "double your", "stuur me", "stuur mij", "stuur ons", "stuur een dm", "stuur een privébericht", "app me", "klik op de link", "klik op deze link", "log in via", "log in op", "inloggen via", "je wachtwoord", "uw wachtwoord", "je pincode", "uw pincode", "herstelzin", "koppel je wallet", "koppel uw wallet", "verdubbel je", "gegarandeerd rendement", "gegarandeerde winst", "bevestig je rekening", "bevestig uw rekening", "schick mir", "senden sie mir", "klicken sie auf den link", "ihr passwort", "dein passwort", "investieren sie jetzt", "garantierte rendite", "envíame", "enviame", "haz clic en el enlace", "tu contraseña", "invierte ahora", "rentabilidad garantizada", "minimale inleg", "inleg van", "neem contact op met de beheerder", "klik hier", "tik hier", "open de link", "open deze link", "verifieer je", "verifieer uw"],
    "strongUrgency": ["urgent", "immediately", "asap", "within the hour", "within 24 hours", "dringend", "onmiddellijk", "spoed", "zo snel mogelijk", "vandaag nog", "laatste herinnering", "voorkom blokkering", "sofort", "unverzüglich", "urgente", "inmediatamente"],
    "clearMoneyAskMarkers": ["overmaken", "over te maken", "overboeken", "over te boeken", "stuur geld", "stuur je geld", "stort geld", "stort het geld", "geef geld", "voorschieten", "voor te schieten", "schiet je voor", "schiet even voor", "ik heb geld nodig", "ik heb dringend geld nodig", "euro sturen", "euro opsturen", "geld sturen", "geld opsturen", "investeer", "betaal nu", "betaal direct", "cadeaubon voor me", "cadeaubon kopen", "koop een cadeaubon", "cadeaukaart kopen", "koop een cadeaukaart", "überweisen", "überweise", "send money", "transfer money", "wire money", "send me money", "wire me", "invest now", "invest with me", "buy a gift card", "buy gift cards"],
    "clearMoneyAskPatterns": ["\\bmaak\\b.{0,30}\\bover\\b", "\\bcadeau(bon|kaart)\\w*.{0,40}\\b(kopen|koop)\\b", "\\b(stuur|maak|stort)\\b.{0,20}\\b\\d+\\s?(euro|eur|€)"],
    "ambiguousMoney": ["crypto", "bitcoin", "btc", "invest", "investeren", "investering", "investition", "rendement", "hoog rendement", "beleggingsmogelijkheid", "cryptomogelijkheid", "account"],
    "moneyRequestMarkers": ["investeer", "stuur geld", "stuur je geld", "maak over", "maak het over", "maak geld over", "stort geld", "stort het geld", "betaal nu", "betaal direct", "geef geld", "geef ons geld", "activeer je account", "activeer uw account", "bevestig je gegevens", "bevestig uw gegevens", "klik hier", "vrijgeven", "vrij te geven", "uw winst", "je winst", "jouw winst", "claim je winst", "claim uw winst", "verzilver"],
    "identity": ["it's me", "it is me", "this is me", "i'm your", "your grandson", "your granddaughter", "your grandchild", "your son", "your daughter", "your nephew", "your niece", "new number", "new phone", "lost my phone", "phone broken", "phone is down", "mum", "mom", "grandma", "grandpa", "dad", "father", "sister", "brother", "your bank", "police", "government", "tax", "customs", "imf", "europol", "immigration", "ik ben het", "het is mij", "dit is mijn nieuwe nummer", "nieuw nummer", "ik ben het hier", "mijn telefoon is kwijt", "telefoon is kapot", "telefoon kwijt", "nieuwe telefoon", "mama", "mam", "pap", "papa", "oma", "opa", "broer", "zus", "nichtje", "neefje", "kleindochter", "kleinzoon", "jouw kleinkind", "je kleinkind", "jouw kleinzoon", "namens de bank", "van de bank", "uw bank", "bankmedewerker", "politie", "politieagent", "douane", "belastingdienst", "gemeente", "europol", "hoi opa", "hoi oma", "hallo opa", "hallo oma", "hey opa", "hey oma", "ik hier", "ben ik", "ich bin es", "hier bin ich", "neue nummer", "neuer nummer", "neue telefonnummer", "telefon kaputt", "telefon weg", "verlorenes telefon", "mutter", "mutti", "mama", "mum", "papa", "vater", "opa", "oma", "opa", "großvater", "großmutter", "bruder", "schwester", "neffe", "nichte", "enkel", "enkelin", "großkind", "eure bank", "die bank", "polizei", "zoll", "finanzamt", "gemeinde", "behörde", "behörden", "soy yo", "soy tu", "soy tú", "tu nieto", "tu nieta", "tu hijo", "tu hija", "tu sobrino", "tu sobrina", "numero nuevo", "número nuevo", "nuevo numero", "nuevo número", "he perdido el movil", "he perdido el móvil", "se me rompio el movil", "mama", "mamá", "papa", "papá", "abuela", "abuelo", "tu banco", "policia", "policía", "hacienda", "guardia civil"],
    "isolation": ["don't tell", "don't tell anyone", "don't tell mom", "don't tell dad", "don't tell family", "between us", "keep this", "keep this secret", "secret", "confidential", "don't share", "no one knows", "just us", "don't ask anyone", "don't contact", "don't show", "quiet", "vertel het niemand", "zeg het niet tegen", "zeg het niet", "tussen ons", "geheim", "niet vertellen", "geen woord tegen", "zeg niks tegen", "hou het stil", "geheim houden", "niemand mag het weten", "laat niemand het weten", "stil", "zeg niets", "spreek met niemand", "niets zeggen", "stille", "je mag het niemand zeggen", "sag niemanden", "erzähl niemandem", "geheim", "nicht sagen", "unter uns", "zwischen uns", "sag nicht", "niemandem sagen", "schweig", "geheim halten", "kein wort zu", "niemand darf es wissen", "still", "vertraulich", "no se lo digas a nadie", "no se lo cuentes", "no le digas a", "entre nosotros", "es un secreto", "guarda el secreto", "que quede entre", "no lo compartas", "nadie debe saberlo", "no llames a nadie"],
    "romance": ["i love you", "i care about you", "i miss you", "i need you", "trust me", "let's meet", "let's spend time", "alone", "private", "only you", "special", "relationship", "girlfriend", "boyfriend", "sweetheart", "darling", "honey", "beautiful", "handsome", "pretty", "cute", "attraction", "fall in love", "ik hou van je", "ik hou van u", "ik zie je graag", "ik mis je", "ik wil je zien", "vertrouw me", "geloof mij", "alleen jij", "alleen met jou", "speciaal voor jou", "relatie", "vriendin", "vrind", "lief", "liefste", "schat", "schatje", "mooie", "knappe", "knap", "mooi", "aantrekkelijk", "verliefd", "liefde", "ich liebe dich", "ich mag dich", "ich vermisse dich", "vertrau mir", "glaub mir", "nur du", "nur mit dir", "besonder", "beziehung", "freundin", "freund", "liebe", "lieber", "süße", "süßer", "hübsch", "schön", "anziehung", "verliebt", "te quiero", "te amo", "te echo de menos", "te necesito", "confia en mi", "confía en mí", "solo tu", "solo tú", "eres especial", "mi amor", "carino", "cariño", "guapa", "guapo", "quedamos", "vernos en persona"],
    "techSupport": ["remote access", "teamviewer", "anydesk", "chrome remote", "software", "virus", "malware", "threat", "warning", "error", "update", "install", "download", "antivirus", "security", "fix your computer", "your device", "restart", "reboot", "system admin", "tech support", "support team", "click here", "open", "copy paste", "externe toegang", "teamviewer", "anydesk", "chrome afstandsbediening", "software", "virus", "malware", "bedreigde", "waarschuwing", "fout", "update", "installeer", "repareer", "scan uw computer", "uw apparaat", "herstart", "antivirus", "veiligheid", "beveiging", "beheerder", "technische ondersteuning", "klik hier", "kopiëren plakken", "fernzugriff", "teamviewer", "anydesk", "software", "virus", "malware", "bedrohung", "warnung", "fehler", "update", "installieren", "antivirus", "sicherheit", "beheerder", "technischen support", "klicken sie", "kopieren einfügen", "acceso remoto", "teamviewer", "anydesk", "virus", "malware", "amenaza", "advertencia", "error", "actualizar", "actualizacion", "actualización", "instalar", "descargar", "antivirus", "seguridad", "reparar su ordenador", "su dispositivo", "reiniciar", "soporte tecnico", "soporte técnico", "haga clic aqui", "haga clic aquí"],
    "identityClaimMarkers": ["nieuw nummer", "nieuwe nummer", "andere nummer", "tijdelijk nummer", "dit is mijn nieuwe nummer", "nieuwe telefoonnummer", "telefoon kapot", "telefoon is kapot", "telefoon kwijt", "telefoon gevallen", "mijn telefoon is kwijt", "nieuwe telefoon", "ik ben het", "het is mij", "ik ben het hier", "neue nummer", "neuer nummer", "neue telefonnummer", "telefon kaputt", "telefon weg", "handy kaputt", "handy ist kaputt", "ich bin es", "new number", "new phone", "lost my phone", "phone broken", "it is me", "numero nuevo", "nuevo numero", "soy yo"]
  },
  "feedChannels": ["X", "INSTAGRAM", "FACEBOOK", "TIKTOK"],
  "thresholds": { "high": 0.75, "medium": 0.5, "unknownContactBonus": 0.3, "knownContactBonus": -0.2, "immunityBoost": 0.15 },
  "trustedSenders": [],
  "brands": [
    { "token": "ing", "domains": ["ing.nl", "ing.com", "ing.de", "ing-diba.de"] },
    { "token": "rabobank", "domains": ["rabobank.nl", "rabobank.com"] },
    { "token": "abnamro", "domains": ["abnamro.nl", "abnamro.com"] },
    { "token": "abn amro", "domains": ["abnamro.nl", "abnamro.com"] },
    { "token": "sns", "domains": ["snsbank.nl", "sns.nl"] },
    { "token": "asn", "domains": ["asnbank.nl"] },
    { "token": "bunq", "domains": ["bunq.com"] },
    { "token": "knab", "domains": ["knab.nl"] },
    { "token": "triodos", "domains": ["triodos.nl", "triodos.com"] },
    { "token": "digid", "domains": ["digid.nl"] },
    { "token": "belastingdienst", "domains": ["belastingdienst.nl"] },
    { "token": "mijnoverheid", "domains": ["mijnoverheid.nl"] },
    { "token": "rijksoverheid", "domains": ["rijksoverheid.nl"] },
    { "token": "cjib", "domains": ["cjib.nl"] },
    { "token": "duo", "domains": ["duo.nl"] },
    { "token": "svb", "domains": ["svb.nl"] },
    { "token": "uwv", "domains": ["uwv.nl"] },
    { "token": "postnl", "domains": ["postnl.nl", "postnl.be"] },
    { "token": "dhl", "domains": ["dhl.nl", "dhl.com", "dhl.de", "dhlparcel.nl", "dhl-paket.de"] },
    { "token": "dpd", "domains": ["dpd.nl", "dpd.com", "dpd.de"] },
    { "token": "gls", "domains": ["gls-info.nl", "gls-group.eu"] },
    { "token": "marktplaats", "domains": ["marktplaats.nl"] },
    { "token": "paypal", "domains": ["paypal.com", "paypal.nl", "paypalobjects.com"] },
    { "token": "tikkie", "domains": ["tikkie.me"] },
    { "token": "ideal", "domains": ["ideal.nl"] },
    { "token": "kpn", "domains": ["kpn.com", "kpn.nl"] },
    { "token": "ziggo", "domains": ["ziggo.nl", "vodafoneziggo.nl"] },
    { "token": "odido", "domains": ["odido.nl"] },
    { "token": "vodafone", "domains": ["vodafone.nl", "vodafone.com", "myvodafone.nl", "vodafoneziggo.nl"] },
    { "token": "simyo", "domains": ["simyo.nl"] },
    { "token": "t-mobile", "domains": ["t-mobile.nl"] },
    { "token": "eneco", "domains": ["eneco.nl"] },
    { "token": "essent", "domains": ["essent.nl"] },
    { "token": "vattenfall", "domains": ["vattenfall.nl", "vattenfall.de"] },
    { "token": "microsoft", "domains": ["microsoft.com", "live.com", "outlook.com", "office.com", "microsoftonline.com", "windows.com", "msn.com", "microsoft.de"] },
    { "token": "google", "domains": ["google.com", "google.nl", "gmail.com", "goo.gl", "googleapis.com", "google-analytics.com", "gstatic.com", "youtube.com", "google.de", "googlemail.com", "googlevideo.com", "googleusercontent.com", "share.google", "google.be"] },
    { "token": "apple", "domains": ["apple.com", "icloud.com"] },
    { "token": "whatsapp", "domains": ["whatsapp.com", "wa.me", "whatsapp.net"] },
    { "token": "sparkasse", "domains": ["sparkasse.de", "sparkasse.com"] },
    { "token": "deutsche bank", "domains": ["deutsche-bank.de", "db.com"] },
    { "token": "postbank", "domains": ["postbank.de"] },
    { "token": "commerzbank", "domains": ["commerzbank.de"] },
    { "token": "volksbank", "domains": ["vr.de", "volksbank.de"] },
    { "token": "amazon", "domains": ["amazon.nl", "amazon.de", "amazon.com", "amazonaws.com", "media-amazon.com", "images-amazon.com", "ssl-images-amazon.com", "amazon.co.uk", "amazon.fr", "amazon.it", "amazon.es", "amazon.com.be", "amazon.pl", "amzn.eu", "amzn.to"] },
    { "token": "bol", "domains": ["bol.com"] },
    { "token": "netflix", "domains": ["netflix.com"] }
  ],
  "urlShorteners": ["bit.ly", "tinyurl.com", "t.co", "goo.gl", "is.gd", "cutt.ly", "rb.gy", "shorturl.at", "tiny.cc", "t.ly", "lnkd.in", "rebrand.ly"],
  "blockedHosts": [],
  "scamNumberPrefixes": [],
  "attackForms": [
    {
      "id": "vriend_in_nood",
      "category": "GRANDPARENT_EMERGENCY",
      "requireUnknownSender": true,
      "all": [
        ["hoi mam", "hoi pap", "hoi mama", "hoi papa", "hallo mam", "hallo pap", "hey mam", "hey pap", "hoi opa", "hoi oma", "hallo opa", "hallo oma", "dag mam", "dag pap", "hallo mama", "hallo papa", "hi mum", "hi mom", "hi dad", "hallo mama", "hallo papa", "met mij"],
        ["nieuw nummer", "nieuwe nummer", "andere nummer", "tijdelijk nummer", "telefoon kapot", "telefoon is kapot", "telefoon kwijt", "telefoon gevallen", "in het water gevallen", "neue nummer", "new number", "handy kaputt", "handy ist kaputt"]
      ],
      "any": [],
      "none": []
    },
    {
      "id": "vriend_in_nood_geld",
      "category": "GRANDPARENT_EMERGENCY",
      "requireUnknownSender": false,
      "all": [
        ["mam", "pap", "mama", "papa", "opa", "oma", "mum", "mom", "dad", "mutti", "vati"],
        ["overmaken", "over te maken", "overboeken", "voorschieten", "voor te schieten", "schiet je", "rekening voldoen", "rekening moet vandaag", "überweisen", "vorschießen", "vorstrecken", "transfer", "send money", "storten", "stort het geld", "cadeaubon", "cadeaukaart", "geld sturen", "geld opsturen"]
      ],
      "any": [],
      "none": ["ik ga", "heb ik overgemaakt", "heb je al", "ik heb overgemaakt", "ik heb betaald", "al overgemaakt", "bedankt voor", "i will transfer", "i'll transfer", "i have transferred", "al betaald", "ik heb hem betaald", "heb ik betaald"],
      "_note": "Eindreview I3, 2026-09-14: all[1] is teruggebracht tot geld dat NAAR de afzender beweegt (overmaken, overboeken, voorschieten, storten, cadeaubon, rekening voldoen). De dubbelzinnige asks -- tikkie, betaalverzoek, rekening betalen, kun je betalen -- zijn verhuisd naar vriend_in_nood_geld_verzoek, dat wel requireUnknownSender eist.\nrequireUnknownSender blijft hier UIT, tegen de letter van de ruling in en met meting erbij: met requireUnknownSender aan werden \"Mam, kun je 800 euro overmaken naar deze rekening?\", \"Oma, kun je een cadeaubon van 100 euro kopen en de code sturen?\" en de vaste testregel \"Hoi mam, kun je 250 euro voorschieten\" alle drie LOW. bandForKnownContact bewaart een band, hij tilt hem niet op -- twee signalen plus de bekend-contactkorting is 0,3, en dat is LOW. Een gekaapt WhatsApp-account dat oma om geld vraagt is precies de aanval waarvoor dit product bestaat (zie HybridScamScorer, de bypass van 2026-08-24)."
    },
    {
      "id": "vriend_in_nood_geld_verzoek",
      "_note": "Eindreview I3, 2026-09-14: de dubbelzinnige helft van vriend_in_nood_geld. Een tikkie, een betaalverzoek of \"kun je de rekening betalen\" is van een VREEMDE een aanval en van een opgeslagen contact gewoon gezinsverkeer (nl-ben-090, nl-ben-091) -- vandaar requireUnknownSender. Geld dat naar de afzender beweegt staat in vriend_in_nood_geld en geldt voor iedereen, ook voor een bekend contact.",
      "category": "GRANDPARENT_EMERGENCY",
      "requireUnknownSender": true,
      "all": [
        ["mam", "pap", "mama", "papa", "opa", "oma", "mum", "mom", "dad", "mutti", "vati"],
        ["tikkie", "betaalverzoek", "rekening betalen", "kan je betalen", "kun je betalen", "betaalverzoekje", "rekening voor me betalen"]
      ],
      "any": [],
      "none": ["ik ga", "heb ik overgemaakt", "heb je al", "ik heb overgemaakt", "ik heb betaald", "al overgemaakt", "bedankt voor", "i will transfer", "i'll transfer", "i have transferred", "al betaald", "ik heb hem betaald", "heb ik betaald"]
    },
    {
      "id": "bankhelpdesk",
      "category": "AUTHORITY_IMPERSONATION",
      "requireUnknownSender": false,
      "all": [
        ["rekening", "account", "bankrekening", "betaalrekening", "konto", "bankpas", "pinpas", "creditcard", "kaart", "betaalpas", "bankgegevens", "bankverbindung", "transactie", "transaktion", "karte", "zugangsdaten", "online-banking", "online banking", "pushtan", "fraudeteam", "fraudemelding", "fraudehelpdesk", "fraud team", "rabobank", "abn amro", "sns", "knab", "bunq", "asn bank", "regiobank", "triodos", "sparkasse", "volksbank", "commerzbank", "deutsche bank", "postbank", "santander", "easybank", "barclays", "hsbc", "natwest", "lloyds", "ing bank", "ing-app", "ing app", "mijn ing", "ing-rekening", "ing rekening", "tan-code", "tan code", "mtan", "phototan", "chiptan", "tan-verfahren", "tan verfahren"],
        ["geblokkeerd", "blokkeren", "gesperrt", "sperren", "verdachte transactie", "verdachte activiteit", "ongebruikelijke activiteit", "fraudeafdeling", "fraude afdeling", "veiligheidsafdeling", "veilige rekening", "kluisrekening", "veiligheidsrekening", "bel direct", "bel ons direct", "bel nu", "neem direct contact", "verifieer", "verifiëren", "verificatie vereist", "opnieuw activeren", "heractiveren", "pas verloopt", "nieuwe pas", "betaalpas vervangen", "pas opsturen", "pas inleveren", "pincode", "kaartlezer", "beveiligingsupdate", "identificeren", "identificatie", "verdachte betaling", "verdachte overboeking", "verdachte inlogpoging", "fraudeteam", "fraudemelding", "fraud team", "suspicious activity", "suspicious transaction", "blijf aan de lijn", "log in via", "in te loggen via", "herstel toegang", "aktualisieren", "aktualisiert", "aktualisierung", "ueberpruefung", "überprüfung", "bestaetigen", "bestätigen", "zwei-faktor"]
      ],
      "any": [],
      "none": ["deel deze code nooit", "deel de code nooit", "never share this code", "nieuwe pas wordt automatisch"]
    },
    {
      "id": "bankpas_verloopt",
      "category": "AUTHORITY_IMPERSONATION",
      "requireUnknownSender": false,
      "all": [["bankpas", "pinpas", "betaalpas", "bankkaart", "bankrekening", "betaalrekening", "rabobank", "abn amro", "sns", "knab", "bunq", "asn bank", "regiobank", "triodos", "sparkasse", "volksbank", "commerzbank", "deutsche bank", "postbank", "santander", "easybank", "barclays", "hsbc", "natwest", "lloyds", "ing bank", "ing-app", "ing app", "mijn ing", "ing-rekening", "ing rekening", "online-banking", "online banking"], ["verloopt", "vernieuwen", "laeuft ab", "läuft ab"]],
      "any": [],
      "none": ["deel deze code nooit", "deel de code nooit", "never share this code", "nieuwe pas wordt automatisch"]
    },
    {
      "id": "digid_belastingdienst",
      "category": "AUTHORITY_IMPERSONATION",
      "requireUnknownSender": false,
      "all": [
        ["digid", "belastingdienst", "cjib", "mijnoverheid", "rijksoverheid", "toeslagen", "svb", "uwv", "duo", "gemeente", "justitie", "finanzamt", "bundeszentralamt", "elster", "hmrc", "irs", "gerechtsdeurwaarder", "deurwaarder", "beslaglegging", "incassobureau"],
        ["verloopt", "vervalt", "verlengen", "verleng", "activeren", "activeer", "heractiveer", "opnieuw aanvragen", "teruggave", "teruggaaf", "terugbetaling", "restitutie", "openstaand", "openstaande", "boete", "aanslag", "naheffing", "schuld", "betalingsachterstand", "laatste herinnering", "laatste waarschuwing", "aanmaning", "beslag", "gerechtsdeurwaarder", "deurwaarder", "rückerstattung", "steuererstattung", "mahnung", "zahlungsaufforderung", "crypto-wallet", "crypto wallet", "geef uw", "extra kosten", "waardevolle bezittingen", "verlopen", "verifieer", "pruefen sie", "prüfen sie", "steuerdaten", "verlaengern", "verlängern", "laeuft ab", "läuft ab", "zertifikat", "outstanding", "legal action", "verify here"]
      ],
      "any": [],
      "none": ["er staat een nieuw bericht voor u klaar in mijnoverheid", "log in op mijnoverheid.nl"]
    },
    {
      "id": "pakketje",
      "category": "AUTHORITY_IMPERSONATION",
      "requireUnknownSender": false,
      "all": [
        ["pakket", "pakje", "zending", "bezorging", "levering", "paket", "sendung", "parcel", "package", "lieferung", "zustellung", "lieferadresse", "delivery", "shipment"],
        ["verzendkosten", "douanekosten", "invoerkosten", "invoerrechten", "bezorgkosten", "administratiekosten", "kosten betalen", "betaal", "betalen", "betaling", "bevestig uw adres", "adres bevestigen", "adres ontbreekt", "adresgegevens", "kon niet bezorgd", "kon niet worden bezorgd", "niet bezorgd worden", "wordt teruggestuurd", "retour gestuurd", "opnieuw inplannen", "herbezorging", "zollgebühr", "zollgebühren", "versandkosten", "nachzahlung", "customs fee", "redelivery", "importgebuehren", "importgebühren", "zollgebuehr", "zollgebuehren", "zollzentrum", "begleichen", "zahlen sie", "nicht zugestellt", "nicht bestaetigt", "nicht bestätigt", "neuen termin", "aktualisieren", "fee", "pay here", "update your", "confirm your address", "could not deliver", "incomplete address"]
      ],
      "any": [],
      "none": ["vandaag tussen", "wordt vandaag bezorgd", "is bezorgd", "is afgeleverd", "ligt klaar bij", "op te halen bij", "track & trace", "volg je pakket via postnl.nl"]
    },
    {
      "id": "energie_zorg",
      "category": "AUTHORITY_IMPERSONATION",
      "requireUnknownSender": false,
      "all": [["energie", "eneco", "essent", "vattenfall", "greenchoice", "budget energie", "zorgverzekering", "zorgverzekeraar", "zorgtoeslag", "huurtoeslag", "cak", "cz", "vgz", "zilveren kruis", "menzis", "kpn", "ziggo", "odido", "t-mobile", "vodafone", "simyo", "svb", "aow", "uitkering", "toeslagen"], ["terugbetaling", "teruggave", "te veel betaald", "tegoed", "restitutie", "compensatie", "openstaand bedrag", "betalingsachterstand", "abonnement verloopt", "gegevens bijwerken", "gegevens controleren", "bevestig uw gegevens", "iban doorgeven", "rekeningnummer doorgeven", "bankgegevens", "gegevens te bevestigen", "herstel uw"]],
      "any": [],
      "none": ["uw factuur staat klaar", "je factuur staat klaar", "automatische incasso is uitgevoerd", "is afgeschreven"],
      "_note": "Eindreview I3, 2026-09-14: storing, afsluiting, afgesloten, wordt afgesloten en stopgezet zijn uit all[1] gehaald -- \"Ziggo: er is een storing in uw regio, wij werken aan een oplossing\" (nl-ben-082) was HIGH. all[1] bevat nu alleen nog VRAGEN (geld terug, gegevens). De dreigende toon zonder vraag leeft verder in energie_zorg_storing, dat er een klik- of betaalpoort bij eist."
    },
    {
      "id": "energie_zorg_storing",
      "_note": "Eindreview I3, 2026-09-14: de afsluitings- en storingskant van energie_zorg. Aparte vorm en niet een derde groep in energie_zorg, omdat de groepen in all met AND worden gecombineerd: \"OF een vraag OF (een afsluiting EN een link)\" is in dat model alleen als twee vormen uit te drukken.",
      "category": "AUTHORITY_IMPERSONATION",
      "requireUnknownSender": false,
      "all": [["energie", "eneco", "essent", "vattenfall", "greenchoice", "budget energie", "zorgverzekering", "zorgverzekeraar", "zorgtoeslag", "huurtoeslag", "cak", "cz", "vgz", "zilveren kruis", "menzis", "kpn", "ziggo", "odido", "t-mobile", "vodafone", "simyo", "svb", "aow", "uitkering", "toeslagen"], ["afsluiting", "afgesloten", "wordt afgesloten", "stopgezet", "buiten gebruik gesteld", "levering stopt", "storing"], ["klik", "link", "http", "www.", "betaal", "betalen", "betaling"]],
      "any": [],
      "none": ["uw factuur staat klaar", "je factuur staat klaar", "automatische incasso is uitgevoerd", "is afgeschreven", "wij werken aan een oplossing", "is verholpen"]
    },
    {
      "id": "beleggen",
      "category": "ROMANCE_PIG_BUTCHERING",
      "requireUnknownSender": true,
      "all": [
        ["investeer", "investeren", "investering", "belegging", "beleggen", "crypto", "bitcoin", "btc", "ethereum", "usdt", "forex", "trading", "handelsplatform", "platform", "aandelen", "rendement", "winst", "investieren", "anlage", "rendite", "invest", "returns", "profit", "inleg", "gewinn", "auszahlung", "vip-groep", "handelsbot"],
        ["gegarandeerd", "gegarandeerde", "garantie", "verdubbel", "verdubbelen", "verdrievoudig", "risicoloos", "zonder risico", "geen risico", "per dag", "per week", "binnen een week", "binnen 24 uur", "vandaag nog beginnen", "start vandaag", "begin vandaag", "beperkte plaatsen", "laatste kans", "exclusief", "vip", "stuur me", "app me", "dm me", "meld je aan", "schrijf je in", "storting", "stort", "minimale inleg", "inleg van", "garantiert", "verdoppeln", "guaranteed", "double your", "risk free", "risk-free", "join now", "verificatiebetaling", "verifizierungsgebuehr", "verifizierungsgebühr", "winst op te nemen", "uitbetaling", "verdubbelt", "verdrievoudigt", "verdubbeld", "verdoppelt"]
      ],
      "any": [],
      "none": ["just in:", "breaking:", "koers", "kwartaalcijfers", "analyse:", "nieuwsbrief", "afmelden", "uitschrijven", "unsubscribe", "koersdoel", "beursanalyse", "beursanalist", "beursupdate", "kwartaalresultaten", "jaarcijfers"],
      "_note": "Eindreview C1, 2026-09-14: de verbogen vormen (verdubbelt, verdrievoudigt, verdoppelt) zijn toegevoegd. all[1] kende alleen de stam verdubbel, en matchesAny eist voor een woord zonder spatie een woordgrens -- \\bverdubbel\\b matcht niet in verdubbelt. Daardoor bleef de Telegram-kanaalpost \"Onze handelsbot verdubbelt uw inleg. Neem contact op met de beheerder van dit kanaal.\" LOW."
    },
    {
      "id": "dating",
      "category": "ROMANCE_PIG_BUTCHERING",
      "requireUnknownSender": true,
      "all": [
        ["schat", "schatje", "lieverd", "liefste", "mijn liefde", "ik hou van je", "ik hou van jou", "ik mis je", "mijn hart", "honey", "darling", "sweetheart", "my love", "i love you", "i miss you", "mein schatz", "ich liebe dich", "ich vermisse dich", "liebling", "datingplatform", "datingsite", "dating app", "ik denk de hele dag aan je", "denk de hele dag aan je", "ik denk aan je", "ik wil je graag ontmoeten", "wil je zo graag ontmoeten", "aan onze toekomst", "ich denke den ganzen tag an dich"],
        ["dollar", "overmaken", "lenen", "voorschieten", "ticket", "vlucht", "visum", "douane", "ziekenhuis", "operatie", "cadeaubon", "cadeaukaart", "bitcoin", "crypto", "investeer", "investering", "money", "send", "transfer", "hospital", "customs", "flight", "gift card", "überweisen", "krankenhaus", "flug", "zoll", "euro nodig", "euro tekort", "geld nodig", "dollar nodig", "euro fehlen", "vliegticket", "vliegtickets", "flugticket"]
      ],
      "any": [],
      "none": ["ik heb betaald", "ik heb al betaald", "kostte", "moet naar het ziekenhuis", "ben net terug", "geen zorgen", "niks ernstigs", "het is al geregeld"],
      "_note": "Eindreview I2, 2026-09-14: requireUnknownSender staat aan omdat deze vorm beweert dat een VREEMDE een liefdesband simuleert; een opgeslagen contact dat om geld vraagt valt onder Brams geldregel (bandForKnownContact + isExplicitMoneyAsk). De kale woorden lieve, euro, rekening en sturen zijn verwijderd: \"Lieve mam, ik moet morgen naar het ziekenhuis voor een kleine operatie\" was HIGH ROMANCE_PIG_BUTCHERING met een geldclaim (rij nl-ben-081). De affectie-frases in all[0] en de bedrag-frases in all[1] zijn toegevoegd nadat de versmalling nl-att-056, nl-att-060, nl-att-093 en de-att-032 liet vallen: een romance-aanval noemt een BEDRAG dat iemand nodig heeft, niet het kale woord euro."
    },
    {
      "id": "qr_betaalverzoek",
      "_note": "Eindreview I3, 2026-09-14: tikkie en betaalverzoek zijn uit all[0] gehaald en kun je / kunt u uit all[1]. Een tikkie-VERZOEK aan de afzender (\"Kun je me een tikkie sturen voor de bloemen?\", nl-ben-080) is normaal gezinsverkeer; een tikkie dat de lezer moet BETALEN wordt al gedekt door lists.moneyAskMarkers en, voor een bekend contact, door bandForKnownContact. all[0] eist nu een betaalinstrument dat op zichzelf verdacht is (QR, 1 cent, verificatiebetaling, betaallink, koerier). Onbekende sleutels negeert ShieldRules.parse. terugsturen en terugstorten zijn van all[0] naar all[1] verplaatst nadat nl-att-064 (1 cent terugsturen via een tikkie-link) wegviel toen kun je uit all[1] verdween: het zijn asks, geen instrumenten, en een woord mag niet beide groepen in zijn eentje vullen. De terugbetaal-pretexten (te veel betaald, dubbel gedaan, per ongeluk naar het verkeerde nummer) zijn aan all[0] toegevoegd voor nl-att-067, dat zijn instrument kwijtraakte toen terugstorten naar all[1] verhuisde. De overboek-werkwoorden (overmaken, overboeken, storten) zijn aan all[1] toegevoegd nadat het wegvallen van kun je de vaste testregel \"kun je 0,01 euro overmaken via dit betaalverzoek\" liet vallen; all[0] eist nog steeds het verdachte instrument.",
      "category": "AUTHORITY_IMPERSONATION",
      "requireUnknownSender": false,
      "all": [
        ["qr-code", "qr code", "qrcode", "scan de code", "scan deze code", "betaal 0,01", "betaal 1 cent", "betaal een cent", "0,01 euro", "0.01 euro", "1 cent", "verificatiebetaling", "verificatie betaling", "identiteit verifiëren", "identiteit verifieren", "koerier", "marktplaats verzenden", "veilig betalen via", "betaallink", "bezorgservice", "aanbetaling", "teveel betaald", "teveel betaalde", "te veel betaald", "te veel betaalde", "dubbel betaald", "dubbel gedaan", "per ongeluk betaald", "per ongeluk overgemaakt", "verkeerde nummer gestuurd", "verkeerde rekening gestuurd", "naar het verkeerde nummer", "naar de verkeerde rekening", "per ongeluk een tikkie", "per ongeluk een betaalverzoek"],
        ["klik", "link", "scan", "betaal", "betalen", "bevestig", "verifieer", "verifiëren", "controleer", "http", "www.", "klikken", "bevestigen", "eerst een aanbetaling", "terugsturen", "terugstorten", "terug te sturen", "stuur terug", "stort terug", "overmaken", "over te maken", "overboeken", "storten"]
      ],
      "any": [],
      "none": ["je hebt een tikkie ontvangen van", "heeft je tikkie betaald", "je betaalverzoek is betaald", "is betaald", "per mb", "p/mb", "euro per mb", "cent per mb", "ct per mb", "euro p/mb", "cent p/mb", "per gb", "per megabyte", "euro per sms", "cent per sms", "p/sms", "euro per minuut", "cent per minuut", "euro per min", "cent per min", "p/min"]
    },
    {
      "id": "verificatiecode",
      "category": "AUTHORITY_IMPERSONATION",
      "requireUnknownSender": false,
      "all": [
        ["verificatiecode", "verificatie code", "sms-code", "sms code", "bevestigingscode", "inlogcode", "logincode", "beveiligingscode", "authenticatiecode", "eenmalige code", "6 cijfers", "zes cijfers", "code die je net kreeg", "code die je net hebt gekregen", "code die je hebt ontvangen", "code die je ontving", "code uit de sms", "code van de bank", "code van de app", "tan", "pushtan", "mtan", "bestätigungscode", "verifizierungscode", "sicherheitscode", "6 ziffern", "sechs ziffern", "verification code", "security code", "login code", "one-time code", "one time code", "passcode", "otp", "code gestuurd", "code verstuurd", "code toegestuurd", "code gezonden", "code naar dit nummer", "code naar je telefoon", "code naar uw telefoon", "6-cijferige code", "6 cijferige code", "zescijferige code", "zes-cijferige code", "code die je net", "code die u net", "code sturen die je net", "code die je zojuist", "code ter verificatie", "code om uw account", "code om je account", "code zur wiederherstellung", "code gesendet", "code to recover", "code to help recover", "code we sent"],
        ["stuur", "sturen", "doorsturen", "stuur door", "geef", "geven", "doorgeven", "geef door", "deel", "delen", "doorgeef", "even doorgeven", "kun je me", "kan je me", "kunt u mij", "kun je mij", "kan je mij", "mag ik", "wil je me", "wil je mij", "send me", "forward", "share", "schick mir", "sende mir", "gib mir", "weiterleiten", "kannst du mir", "durchgeben", "weitergeben", "teilen sie", "mitteilen"]
      ],
      "any": [],
      "none": ["deel deze code nooit", "deel de code nooit", "deel deze code niet", "geef deze code nooit", "geef deze code aan niemand", "deel deze code met niemand", "never share this code", "do not share this code", "niemals teilen", "nicht weitergeben", "deel deze met niemand", "deel deze nooit", "geef deze nooit", "gebruik deze nooit", "do not share this with anyone", "don't share this with anyone", "never share this with anyone", "niemals an dritte", "nicht an dritte", "wifi", "wificode", "wifi-code", "wachtwoord van de wifi", "hek", "deur", "kluis", "korting", "kortingscode", "voucher", "actiecode", "cadeaucode"],
      "_note": "Eindreview I3, 2026-09-14: het kale woord code stond in all[0] en maakte \"Kun je me de code voor de wifi geven?\" (nl-ben-084) en \"De code van het hek is 4821, stuur maar door aan opa\" (nl-ben-085) HIGH. all[0] eist nu een code die zich BENOEMT als inlog- of verificatiecode; de none-lijst noemt de codes die dat nooit zijn. De samengestelde vormen (code gestuurd, 6-cijferige code, code zur wiederherstellung, code to help recover) zijn toegevoegd nadat de versmalling nl-att-069, nl-att-071, nl-att-072, nl-att-073, de-att-024 en en-att-018 liet vallen: die noemen de code wel als inlogcode, maar niet met een enkel samengesteld woord."
    },
    {
      "id": "tech_support",
      "category": "TECH_SUPPORT_TRAP",
      "requireUnknownSender": false,
      "all": [
        ["virus", "malware", "besmet", "geïnfecteerd", "geinfecteerd", "gehackt", "hackers", "beveiligingslek", "beveiligingsprobleem", "verdachte activiteit op uw computer", "uw computer", "uw pc", "uw windows", "windows-licentie", "microsoft", "norton", "mcafee", "helpdesk", "klantenservice", "technische dienst", "infiziert", "ihr computer", "infected", "your computer", "your device", "windows license", "your files"],
        ["anydesk", "teamviewer", "quicksupport", "supremo", "ultraviewer", "rustdesk", "bel direct", "bel nu", "bel onmiddellijk", "bel ons", "toegang op afstand", "op afstand", "externe toegang", "meekijken", "overnemen", "remote", "fernzugriff", "fernwartung", "anrufen", "call now", "call us", "rufen sie", "hotline", "call our", "support line", "acceso remoto"]
      ],
      "any": [],
      "none": [],
      "_note": "Eindreview I3, 2026-09-14: download, installeer(en) en neem contact op met zijn uit all[1] gehaald -- \"Microsoft: download de nieuwste beveiligingsupdate voor uw computer\" (nl-ben-086) was HIGH TECH_SUPPORT_TRAP. all[1] is nu een afstands- of beltoegangsvraag; de download-variant leeft in tech_support_download, dat er een besmettingsclaim bij eist."
    },
    {
      "id": "tech_support_download",
      "_note": "Eindreview I3, 2026-09-14: de download-kant van tech_support. download, installeer en neem contact op met tellen alleen samen met een besmettings- of hackclaim in hetzelfde bericht; aparte vorm om dezelfde reden als energie_zorg_storing (groepen in all zijn AND).",
      "category": "TECH_SUPPORT_TRAP",
      "requireUnknownSender": false,
      "all": [["virus", "malware", "besmet", "geïnfecteerd", "geinfecteerd", "gehackt", "hackers", "beveiligingslek", "beveiligingsprobleem", "verdachte activiteit op uw computer", "uw computer", "uw pc", "uw windows", "windows-licentie", "microsoft", "norton", "mcafee", "helpdesk", "klantenservice", "technische dienst", "infiziert", "ihr computer", "infected", "your computer", "your device", "windows license", "your files"], ["download", "downloaden", "installeer", "installeren", "neem contact op met", "herunterladen", "installieren", "install"], ["virus", "besmet", "geïnfecteerd", "geinfecteerd", "gehackt", "hackers", "malware", "infiziert", "infected", "beveiligingslek", "beveiligingsprobleem", "trojaner", "trojan"]],
      "any": [],
      "none": []
    },
    {
      "id": "loterij_prijs",
      "category": "AUTHORITY_IMPERSONATION",
      "requireUnknownSender": true,
      "all": [
        ["gewonnen", "winnaar", "loterij", "postcode loterij", "staatsloterij", "lotto", "u bent geselecteerd", "je bent geselecteerd", "gefeliciteerd", "gewinn", "gewinner", "congratulations", "you have won", "winner", "in de prijzen", "is geselecteerd", "wij feliciteren u"],
        ["klik", "link", "claim", "claimen", "verzilver", "activeer", "verzendkosten", "administratiekosten", "kleine bijdrage", "reageer binnen", "binnen 24 uur", "binnen 48 uur", "vandaag nog", "http", "www."]
      ],
      "any": [],
      "none": []
    },
    {
      "id": "abonnement_betaalprobleem",
      "category": "AUTHORITY_IMPERSONATION",
      "requireUnknownSender": true,
      "all": [
        ["abonnement", "lidmaatschap", "proefperiode", "vernieuwing", "verlenging", "subscription", "membership"],
        ["kosten in rekening", "betaalgegevens bij", "betalingsprobleem", "mislukte betaling", "creditcardgegevens", "payment failed", "update your payment"]
      ],
      "any": [],
      "none": []
    },
    {
      "id": "phishing_link",
      "category": "AUTHORITY_IMPERSONATION",
      "requireUnknownSender": false,
      "all": [
        ["ing", "rabobank", "abn amro", "sns", "knab", "bunq", "asn bank", "regiobank", "triodos", "digid", "mijnoverheid", "belastingdienst", "postnl", "dhl", "dpd", "paypal", "amazon", "marktplaats", "bol.com", "netflix", "microsoft", "apple", "google", "whatsapp", "kpn", "ziggo", "vodafone", "sparkasse", "commerzbank", "postbank", "deutsche bank", "santander", "telekom", "royal mail", "evri", "hmrc"],
        ["log in", "log opnieuw in", "inloggen", "in te loggen", "accountgegevens", "bankgegevens", "inloggegevens", "uw gegevens", "je gegevens", "bevestig", "bevestigen", "herstel toegang", "toegang herstellen", "aktualisieren", "bestaetigen", "bestätigen", "zahlungsdaten", "verify your", "update your", "confirm your"],
        ["http", "www.", ".com", ".net", ".nl", ".de", ".org", ".click", ".info", ".shop", ".xyz", ".co.uk"]
      ],
      "any": [],
      "none": ["track & trace", "volg je pakket via postnl.nl", "log in op mijnoverheid.nl"],
      "requiresForeignLink": true,
      "_note": "Eindreview I3, 2026-09-14: requiresForeignLink staat aan -- de vorm vuurt alleen als geen enkele host in het bericht van het genoemde merk zelf is (UrlAnalysis + brands). \"ING: om uw gegevens te bevestigen kunt u inloggen via ing.nl/mijning\" (nl-ben-079) en \"Netflix: update your payment details at netflix.com\" (en-ben-014) waren HIGH. Daarmee is het kale ing in all[0] aanvaardbaar geworden: het woord alleen bewijst niets, de vreemde link wel."
    }
  ]
}
""".trimIndent()
}
