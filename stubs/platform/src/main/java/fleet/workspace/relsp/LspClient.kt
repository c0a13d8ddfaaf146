// Stand-in for the host's refactored LSP client: its language client and reporting options are the stable client's.
package fleet.workspace.relsp

typealias ReportingOptions = fleet.workspace.lsp.ReportingOptions

typealias LspLanguageClient = fleet.workspace.lsp.LspLanguageClient
