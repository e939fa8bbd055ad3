// Stand-in for AndroidX CameraX (drives a camera device): a camera's request for a surface to draw
// its preview on. No camera here makes one.
package androidx.camera.core

class SurfaceRequest private constructor()
