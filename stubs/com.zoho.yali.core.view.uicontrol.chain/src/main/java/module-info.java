/** Stand-in for the view framework module com.zoho.yali.core.view.uicontrol.chain: the project requires it but calls nothing in it. */
module com.zoho.yali.core.view.uicontrol.chain {
}
