package app.dispatch

/** RenderTask under the name SystemPlayer uses (its second constructor: target, payload, index, kind). */
typealias DispatchRunnable = RenderTask
