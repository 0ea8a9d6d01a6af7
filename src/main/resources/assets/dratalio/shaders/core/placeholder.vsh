#version 150

// Placeholder program shared by every Dratalio core shader until the real ones ship: positions only.

in vec3 Position;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
}
