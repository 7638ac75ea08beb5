package webview

/** What the WebView plug-in's channel handlers share. */
class ProxyApiRegistrar(val instanceManager: InstanceManager)

/** The WebChromeClient messages' side of the plug-in, reached through its [registrar]. */
class WebChromeClientApi(val registrar: ProxyApiRegistrar)
