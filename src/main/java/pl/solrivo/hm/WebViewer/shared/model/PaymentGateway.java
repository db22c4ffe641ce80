package pl.solrivo.hm.WebViewer.shared.model;

public enum PaymentGateway {
	POSTFINANCE,
	DATATRANS
}
